/*
 * Extends the entity contract for dictionary interfaces. It lists the classes (getTypes) and
 * relation classes (getInstances) linked to the interface, with an optional pInherited flag, their
 * union as entities or as names, and sub-interfaces. It also tests the interface's origin and
 * deployment kind.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a interface in the iPLM Dictionary
 */
public interface IPLMDictionaryInterfaceItf extends IPLMDictionaryEntityItf
{
	public List<IPLMDictionaryClassItf> getTypes(Context pContext) throws MatrixException;
	public List<IPLMDictionaryClassItf> getTypes(Context pContext, boolean pInherited) throws MatrixException;
	public List<IPLMDictionaryRelationClassItf> getInstances(Context pContext) throws MatrixException;
	public List<IPLMDictionaryRelationClassItf> getInstances(Context pContext, boolean pInherited) throws MatrixException;
	/**
	 * Returns List<IPLMDictionaryEntityItf>, the common supertype of the class and relation class
	 * results of getTypes and getInstances.
	 */
	public List<IPLMDictionaryEntityItf> getTypesAndInstances(Context pContext) throws MatrixException;
	public List<String> getTypesAndInstancesNames(Context pContext) throws MatrixException;
	public List<IPLMDictionaryInterfaceItf> getSubInterfaces(Context pContext,boolean pRecurse) throws MatrixException;
	public boolean isOOTBInterface(Context pContext) throws MatrixException;
	public boolean isSpecializationInterface(Context pContext) throws MatrixException;
	public boolean isCustomerInterface(Context pContext) throws MatrixException;
	public boolean isDeploymentInterface(Context pContext) throws MatrixException;
	public boolean isAutomaticDeploymentInterface(Context pContext) throws MatrixException;
	public boolean isV2Type(Context pContext) throws MatrixException;
	
}
