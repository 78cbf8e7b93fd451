/*
 * Gives callers the Core dictionary through its interface, building a new IPLMCoreDictionaryImpl
 * on every call.
 */
package com.lanvebex.iPLMDictionaryCoreItf;

import com.lanvebex.iPLMDictionary.core.implementation.IPLMCoreDictionaryImpl;

/** Hands out the Core dictionary. */
public class IPLMDictionaryCoreFactory {

	public IPLMDictionaryCoreItf getDictionary() {
		return new IPLMCoreDictionaryImpl();
	}
}
