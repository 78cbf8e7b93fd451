package com.lanvebex.iPLMDictionaryPublicItf;

/** A property (name, value) of a Public dictionary element. */
public interface IPLMDictionaryPublicPropertyItf {

	/**
	 * The same name and value pair as the Core property, read without a context.
	 */
	public String getPropertyName();

	public String getPropertyValue();
}
