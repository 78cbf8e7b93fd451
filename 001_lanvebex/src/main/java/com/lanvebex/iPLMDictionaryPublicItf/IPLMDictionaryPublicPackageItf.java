/*
 * Public package queries: two boolean capability checks and the name of its Core prerequisite,
 * each read through a Context and able to throw MatrixException.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A package of the Public dictionary. */
public interface IPLMDictionaryPublicPackageItf extends IPLMDictionaryPublicElementItf {

	public boolean isSpecializable(Context context) throws MatrixException;

	public boolean isSpecializableOrExtensible(Context context) throws MatrixException;

	public String getCOREPrerequisite(Context context) throws MatrixException;
}
