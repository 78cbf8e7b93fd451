/*
 * Builds a new IPLMPublicDictionaryImpl on every getDictionary call; no instance is kept or
 * shared.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import com.lanvebex.iPLMDictionaryUnification.publicImplement.IPLMPublicDictionaryImpl;

/** Hands out the Public dictionary. */
public class IPLMDictionaryPublicFactory {

	public IPLMDictionaryPublicItf getDictionary() {
		return new IPLMPublicDictionaryImpl();
	}
}
