/*
 * A package is the top of the serialized tree. It gives its name, type code, prerequisites,
 * description and properties, then the lists of types, relationships, interfaces, path types and
 * unique keys it holds. Every getter but getName takes the session Context.
 */
package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A client-supplied package to serialize into dictionary XML. */
public interface IPLMDictionaryPublicPackageSerializableItf {

	public String getName();

	/** @return the package type as IPLMDictionaryPackageType.toInt() */
	public int getPackageType(Context context) throws MatrixException;

	/**
	 * Prerequisites come back as names (Strings), not as package objects.
	 */
	public List<String> getPrerequisites(Context context) throws MatrixException;

	public String getDescriptionFromAdmin(Context context) throws MatrixException;

	public List<IPLMDictionaryPublicPropertySerializableItf> getProperties(Context context) throws MatrixException;

	public String getPropertyValue(Context context, String propertyName) throws MatrixException;

	public List<IPLMDictionaryPublicClassSerializableItf> getClasses(Context context) throws MatrixException;

	public List<IPLMDictionaryPublicRelationClassSerializableItf> getRelationClasses(Context context) throws MatrixException;

	public List<IPLMDictionaryPublicInterfaceSerializableItf> getInterfaces(Context context) throws MatrixException;

	public List<IPLMDictionaryPublicPathTypeSerializableItf> getPathTypes(Context context) throws MatrixException;

	/**
	 * Each list element is a serializable of its own kind, read through the interfaces of this
	 * package.
	 */
	public List<IPLMDictionaryPublicUniqueKeySerializableItf> getUniqueKeys(Context context) throws MatrixException;

	/** @return the writer of the NLS output, or null */
	public IPLMDictionaryPublicI18NSerializableItf getI18N(Context context) throws MatrixException;
}
