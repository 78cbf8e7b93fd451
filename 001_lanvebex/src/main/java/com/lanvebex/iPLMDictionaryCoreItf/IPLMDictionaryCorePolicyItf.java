package com.lanvebex.iPLMDictionaryCoreItf;

/** A policy of the Core dictionary. */
public interface IPLMDictionaryCorePolicyItf {
}
