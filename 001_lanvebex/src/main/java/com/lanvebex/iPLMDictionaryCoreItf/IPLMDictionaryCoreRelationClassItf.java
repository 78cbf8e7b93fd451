package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A relationship (relation class) of the Core dictionary. */
public interface IPLMDictionaryCoreRelationClassItf extends IPLMDictionaryCoreEntityItf {

	public boolean isV2Type(Context context) throws MatrixException;
}
