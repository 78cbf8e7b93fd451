/*
 * Serializable volatile attribute: name, type name, access mode, accessor, multi-value flag and
 * properties, all as plain values. Every getter but getName takes the session Context and may
 * throw MatrixException.
 */
package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A client-supplied volatile attribute to serialize. */
public interface IPLMDictionaryPublicVolatileSerializableItf {

	public String getName();

	public String getTypeName(Context context) throws MatrixException;

	public String getAccessMode(Context context) throws MatrixException;

	public String getAccessor(Context context) throws MatrixException;

	public boolean isMultiValuated(Context context) throws MatrixException;

	public List<IPLMDictionaryPublicPropertySerializableItf> getProperties(Context context) throws MatrixException;

	public String getPropertyValue(Context context, String propertyName) throws MatrixException;
}
