package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** An attribute of the Core dictionary. */
public interface IPLMDictionaryCoreAttributeItf {

	public String getFullName(Context context) throws MatrixException;
}
