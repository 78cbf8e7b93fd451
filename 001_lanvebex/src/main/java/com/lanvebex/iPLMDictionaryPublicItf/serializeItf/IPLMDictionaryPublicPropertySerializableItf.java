package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

/** A client-supplied property to serialize. */
public interface IPLMDictionaryPublicPropertySerializableItf {

	/**
	 * Supplied by the client, so both getters are plain reads without a context.
	 */
	public String getPropertyName();

	public String getPropertyValue();
}
