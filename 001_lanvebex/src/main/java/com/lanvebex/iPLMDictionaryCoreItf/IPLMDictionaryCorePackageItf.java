package com.lanvebex.iPLMDictionaryCoreItf;

/** A package of the Core dictionary. */
public interface IPLMDictionaryCorePackageItf {
}
