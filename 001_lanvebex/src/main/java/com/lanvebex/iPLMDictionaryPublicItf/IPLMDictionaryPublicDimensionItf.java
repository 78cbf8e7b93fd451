package com.lanvebex.iPLMDictionaryPublicItf;

/** A dimension (physical magnitude) of the Public dictionary. */
public interface IPLMDictionaryPublicDimensionItf {
}
