/*
 * Adds one check to a serializable entity, whether the client-supplied path type is extensible,
 * read through a Context.
 */
package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A client-supplied path type to serialize. */
public interface IPLMDictionaryPublicPathTypeSerializableItf extends IPLMDictionaryPublicEntitySerializableItf {

	public boolean isExtensible(Context context) throws MatrixException;
}
