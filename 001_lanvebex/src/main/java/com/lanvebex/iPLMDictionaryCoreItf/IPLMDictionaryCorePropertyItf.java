package com.lanvebex.iPLMDictionaryCoreItf;

/** A property (name, value) of a Core dictionary element. */
public interface IPLMDictionaryCorePropertyItf {

	/**
	 * A plain name and value pair; neither getter takes a context.
	 */
	public String getPropertyName();

	public String getPropertyValue();
}
