package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A type (class) of the Public dictionary. */
public interface IPLMDictionaryPublicClassItf extends IPLMDictionaryPublicEntityItf {

	public boolean isExtensible(Context context) throws MatrixException;
}
