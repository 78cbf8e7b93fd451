/*
 * Common read contract for Public types, relationships and interfaces, extended by the class,
 * relation class and interface contracts; every query that takes a session Context may throw
 * MatrixException.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A type, relationship or interface of the Public dictionary. */
public interface IPLMDictionaryPublicEntityItf extends IPLMDictionaryPublicElementItf {

	public String getName();

	public List<IPLMDictionaryPublicAttributeItf> getAttributes(Context context, boolean getInheritedAttr) throws MatrixException;

	public int getCustomerExposition(Context context) throws MatrixException;

	public IPLMDictionaryPublicEntityItf getParent(Context context) throws MatrixException;

	public String getPropertyValue(Context context, String propertyName) throws MatrixException;

	/**
	 * Unlike most members here, these two kind tests take no Context, so a caller can branch on
	 * the entity's kind without holding a session.
	 */
	public boolean isIPLMDictionaryClass();

	public boolean isIPLMDictionaryRelationClass();

	public boolean isKindOf(Context context, String parentName) throws MatrixException;

	public boolean isOOTB(Context context) throws MatrixException;

	public boolean isAbstract(Context context) throws MatrixException;

	public boolean isSpecializable(Context context) throws MatrixException;

	public boolean isSpecialization(Context context) throws MatrixException;

	public List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context context, boolean forceDeepSearch) throws MatrixException;
}
