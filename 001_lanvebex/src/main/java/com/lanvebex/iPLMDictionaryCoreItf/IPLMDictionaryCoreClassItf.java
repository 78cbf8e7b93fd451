/*
 * Core dictionary type contract: beyond what it inherits from IPLMDictionaryCoreEntityItf, it
 * answers kind-of checks against a type name and the V2 flag.
 */
package com.lanvebex.iPLMDictionaryCoreItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A type (class) of the Core dictionary. */
public interface IPLMDictionaryCoreClassItf extends IPLMDictionaryCoreEntityItf {

	public boolean isKindOf(Context context, String typeName) throws MatrixException;

	public boolean isV2Type(Context context) throws MatrixException;
}
