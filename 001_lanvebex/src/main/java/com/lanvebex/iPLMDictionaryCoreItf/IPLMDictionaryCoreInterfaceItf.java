package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** An interface (extension) of the Core dictionary. */
public interface IPLMDictionaryCoreInterfaceItf extends IPLMDictionaryCoreEntityItf {

	public boolean isV2Type(Context context) throws MatrixException;
}
