package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

/** The JSON dictionary service. */
public interface IPLMDictionaryJsonPublicItf {

	/**
	 * The database context of the service, the only member this interface exposes.
	 */
	public Context context();
}
