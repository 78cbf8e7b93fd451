/*
 * Serializable interface: beyond the entity members, it gives the types and relationships tied to
 * it, either separately, merged as objects or merged as names. It also tells whether the interface
 * is a customer or a specialization interface.
 */
package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A client-supplied interface to serialize. */
public interface IPLMDictionaryPublicInterfaceSerializableItf extends IPLMDictionaryPublicEntitySerializableItf {

	public List<IPLMDictionaryPublicClassSerializableItf> getTypes(Context context) throws MatrixException;

	public List<IPLMDictionaryPublicRelationClassSerializableItf> getInstances(Context context) throws MatrixException;

	/**
	 * The wildcard element type lets one list hold both class and relation-class serializables.
	 */
	public List<? extends IPLMDictionaryPublicEntitySerializableItf> getTypesAndInstances(Context context) throws MatrixException;

	public List<String> getTypesAndInstancesNames(Context context) throws MatrixException;

	public boolean isCustomerInterface(Context context) throws MatrixException;

	public boolean isSpecializationInterface(Context context) throws MatrixException;
}
