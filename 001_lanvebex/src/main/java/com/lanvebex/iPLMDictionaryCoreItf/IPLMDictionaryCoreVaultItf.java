package com.lanvebex.iPLMDictionaryCoreItf;

/** A vault of the Core dictionary. */
public interface IPLMDictionaryCoreVaultItf {
}
