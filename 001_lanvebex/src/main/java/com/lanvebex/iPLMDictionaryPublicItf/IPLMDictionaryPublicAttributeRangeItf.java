/*
 * Reads the range of a Public attribute through a session Context: its list of values and, for a
 * language, a map of NLS values.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.HashMap;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** The range of a Public dictionary attribute. */
public interface IPLMDictionaryPublicAttributeRangeItf {

	public HashMap<String, String> getAllNLSValues(Context context, String language, boolean exact) throws MatrixException;

	public List<String> getEqualValues(Context context) throws MatrixException;
}
