package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import java.io.IOException;

import matrix.db.Context;
import matrix.util.MatrixException;

/** Writes the NLS output of a package serialization. */
public interface IPLMDictionaryPublicI18NSerializableItf {

	/** Writes the NLS entry of an element of the given kind (Package, Type, Relation, Interface, PathType). */
	public void write(Context context, String kind, String keyPrefix, String name) throws MatrixException, IOException;

	/** Writes the NLS entry of an attribute or range value (with its localized name) under the given path. */
	public void write(Context context, String kind, String path, String name, String localName) throws MatrixException, IOException;
}
