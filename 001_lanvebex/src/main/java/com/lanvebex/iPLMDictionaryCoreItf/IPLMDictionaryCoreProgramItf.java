package com.lanvebex.iPLMDictionaryCoreItf;

/** A program (behaviour) of the Core dictionary. */
public interface IPLMDictionaryCoreProgramItf {
}
