/*
 * Public interface contract: beyond the entity queries, it lists the types and relationships
 * linked to the interface, and tells which category it falls in: OOTB, customer, deployment or
 * automatic deployment.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** An interface (extension) of the Public dictionary. */
public interface IPLMDictionaryPublicInterfaceItf extends IPLMDictionaryPublicEntityItf {

	public List<IPLMDictionaryPublicClassItf> getTypes(Context context, boolean retrieveGrandChildren) throws MatrixException;

	/**
	 * Instances here are relationships, as the element type of the returned list shows.
	 */
	public List<IPLMDictionaryPublicRelationClassItf> getInstances(Context context, boolean retrieveGrandChildren) throws MatrixException;

	public boolean isOOTBInterface(Context context) throws MatrixException;

	public boolean isCustomerInterface(Context context) throws MatrixException;

	public boolean isDeploymentInterface(Context context) throws MatrixException;

	public boolean isAutomaticDeploymentInterface(Context context) throws MatrixException;
}
