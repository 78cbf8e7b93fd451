/*
 * Serializable unique key, described only by names: its own, its type's or interface's, and its
 * attributes'; all but getName need a Context.
 */
package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A client-supplied unique key to serialize. */
public interface IPLMDictionaryPublicUniqueKeySerializableItf {

	public String getName();

	public String getClassName(Context context) throws MatrixException;

	public String getInterfaceName(Context context) throws MatrixException;

	public List<String> getAttributesNames(Context context) throws MatrixException;
}
