package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** The Core dictionary: entry point of the Core API. */
public interface IPLMDictionaryCoreItf {

	public IPLMDictionaryCoreRelationClassItf getRelationClass(Context context, String relationName) throws MatrixException;
}
