package com.lanvebex.iPLMDictionaryCoreItf;

/** A volatile attribute of a Core dictionary entity. */
public interface IPLMDictionaryCoreVolatileItf {
}
