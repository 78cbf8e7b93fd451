package com.lanvebex.iPLMDictionaryPublicItf;

/** An element of the Public dictionary. */
public interface IPLMDictionaryPublicElementItf {
}
