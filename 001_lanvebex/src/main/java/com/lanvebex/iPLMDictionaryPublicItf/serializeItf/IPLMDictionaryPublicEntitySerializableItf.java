/*
 * Shared source for types, relationships, interfaces and path types to serialize, extended by the
 * class, relationship and interface serializables. It gives the name, parent, attributes,
 * volatiles, properties, description, exposition code and the abstract and specializable flags.
 * Only the two name getters take no Context.
 */
package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A client-supplied type, relationship, interface or path type to serialize. */
public interface IPLMDictionaryPublicEntitySerializableItf {

	public String getName();

	public String getNameOptionalPrefix();

	public IPLMDictionaryPublicEntitySerializableItf getParent(Context context) throws MatrixException;

	/**
	 * getVolatiles takes the same includeInherited switch, so both lists can be read at the same
	 * scope.
	 */
	public List<IPLMDictionaryPublicAttributeSerializableItf> getAttributes(Context context, boolean includeInherited) throws MatrixException;

	public List<IPLMDictionaryPublicVolatileSerializableItf> getVolatiles(Context context, boolean includeInherited) throws MatrixException;

	public List<IPLMDictionaryPublicPropertySerializableItf> getProperties(Context context) throws MatrixException;

	public String getPropertyValue(Context context, String propertyName) throws MatrixException;

	/** @return the customer exposition as IPLMDictionaryCustomerExposition.toInt() */
	public int getCustomerExposition(Context context) throws MatrixException;

	public String getDescriptionFromAdmin(Context context) throws MatrixException;

	public boolean isAbstract(Context context) throws MatrixException;

	public boolean isSpecializable(Context context) throws MatrixException;
}
