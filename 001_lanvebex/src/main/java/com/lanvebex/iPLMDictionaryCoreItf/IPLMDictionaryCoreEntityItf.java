package com.lanvebex.iPLMDictionaryCoreItf;

/** A type, relationship or interface of the Core dictionary. */
public interface IPLMDictionaryCoreEntityItf extends IPLMDictionaryCoreObjectItf {
}
