/*
 * Adds what a type carries to the serializable entity: its extensibility, both as a value and as
 * declared, its path types, a low-object-count flag and a public resource URI.
 */
package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A client-supplied type to serialize. */
public interface IPLMDictionaryPublicClassSerializableItf extends IPLMDictionaryPublicEntitySerializableItf {

	public boolean isExtensible(Context context) throws MatrixException;

	public boolean isExtensibleDeclared(Context context) throws MatrixException;

	public List<IPLMDictionaryPublicPathTypeSerializableItf> getPathTypes(Context context) throws MatrixException;

	public boolean isLowObjectCount(Context context, boolean forCPDM) throws MatrixException;

	public String getPublicResourceURI(Context context) throws MatrixException;
}
