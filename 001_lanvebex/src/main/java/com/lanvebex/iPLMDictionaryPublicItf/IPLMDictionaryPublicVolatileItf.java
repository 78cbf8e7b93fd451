package com.lanvebex.iPLMDictionaryPublicItf;

/** A volatile attribute of a Public dictionary entity. */
public interface IPLMDictionaryPublicVolatileItf extends IPLMDictionaryPublicElementItf {
}
