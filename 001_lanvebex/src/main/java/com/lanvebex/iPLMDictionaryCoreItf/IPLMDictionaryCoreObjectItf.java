package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A named element of the Core dictionary. */
public interface IPLMDictionaryCoreObjectItf {

	public String getName();

	public String getPropertyValue(Context context, String name) throws MatrixException;

	public boolean fromFileDico();
}
