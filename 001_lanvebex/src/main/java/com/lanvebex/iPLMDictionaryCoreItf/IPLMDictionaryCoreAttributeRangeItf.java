package com.lanvebex.iPLMDictionaryCoreItf;

/** The range of a Core dictionary attribute. */
public interface IPLMDictionaryCoreAttributeRangeItf {
}
