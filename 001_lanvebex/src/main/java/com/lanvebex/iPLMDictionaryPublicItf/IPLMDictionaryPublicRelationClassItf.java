package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A relationship (relation class) of the Public dictionary. */
public interface IPLMDictionaryPublicRelationClassItf extends IPLMDictionaryPublicEntityItf {

	public boolean isExtensible(Context context) throws MatrixException;
}
