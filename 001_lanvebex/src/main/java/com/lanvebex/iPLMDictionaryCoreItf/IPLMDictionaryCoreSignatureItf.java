package com.lanvebex.iPLMDictionaryCoreItf;

/** The signature (inputs, outputs) of a Core dictionary program. */
public interface IPLMDictionaryCoreSignatureItf {
}
