package com.lanvebex.iPLMDictionaryPublicItf;

/** A unit of a Public dictionary dimension. */
public interface IPLMDictionaryPublicUnitItf {
}
