package com.lanvebex.iPLMDictionaryCoreItf;

/** A parameter of a Core dictionary program signature. */
public interface IPLMDictionaryCoreParameterItf {
}
