/*
 * Declares the shared contract for dictionary entities; the class, interface, relation class and
 * path type interfaces all extend it. It covers the names of standard attributes (owner,
 * organization, project, revision, maturity, dates, reservation, cestamp), which are plain getters
 * with no Context. It also covers Context-based lookups of policies, attributes, volatiles, the
 * vault, the parent and subtypes. Boolean tests sort the entity by kind (class, interface,
 * relation class) and by origin (isOOTB, isCusto, isSpecialization).
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryPolicy;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVault;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a entity in the iPLM Dictionary
 */
public interface IPLMDictionaryEntityItf extends IPLMDictionaryElementItf
{
	public List<IPLMDictionaryPolicy> getPolicies(Context pContext) throws MatrixException;
	public String getOwnerAttributeName();
	public String getOrganizationAttributeName();
	public String getProjectAttributeName();
	public String getRevisionAttributeName();
	public String getMaturityAttributeName();
	public String getCreateDateAttributeName();
	public String getModificationAttributeName();
	public String getReservedAttributeName();
	public String getReservedByAttributeName();
	public String getCestampAttributeName();
	/**
	 * Looks up one attribute by name, while getAttributes returns the whole list, with pRecurse
	 * passed through to the implementation.
	 */
	public IPLMDictionaryAttributeItf getAttribute(Context pContext, String pAttributeName) throws MatrixException;
	public List<IPLMDictionaryEntityItf> getSubTypes(Context pContext,boolean pRecurse) throws MatrixException;
	public IPLMDictionaryVault getVault(Context pContext) throws MatrixException;
	public IPLMDictionaryVolatileItf getVolatile(Context pContext, String pVolatileName) throws MatrixException;
	/**
	 * These three kind tests take no Context and declare no exception, so they can be called
	 * outside any database session.
	 */
	public boolean isIPLMDictionaryClass();
	public boolean isIPLMDictionaryInterface();
	public boolean isIPLMDictionaryRelationClass();
	public List<IPLMDictionaryAttributeItf> getAttributes(Context pContext,boolean pRecurse) throws MatrixException;
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context pContext) throws MatrixException;
	public boolean isAbstract(Context pContext) throws MatrixException;
	public IPLMDictionaryEntityItf getParent(Context pContext) throws MatrixException;
	public String getInstName(Context pContext) throws MatrixException;
	
	/**
	 * getInstName returns one name and getInstNames returns several; the concrete ArrayList return
	 * type ties every implementation to that class.
	 */
	public ArrayList<String> getInstNames(Context pContext) throws MatrixException;
	
	public List<IPLMDictionaryVolatileItf> getVolatiles(Context pContext,boolean pRecurse) throws MatrixException;
	public boolean isSpecializable(Context pContext) throws MatrixException;
	public boolean isSpecializableOrExtensible(Context pContext) throws MatrixException;
	public boolean isKindOf(Context iContext, String iKindOfType) throws MatrixException;
	public boolean supportsCustomEvent(Context iContext, String iEvent) throws MatrixException;
	public String getPackageName(Context pContext) throws MatrixException;
	public boolean isCusto(Context pContext) throws MatrixException;
	public boolean isOOTB(Context pContext) throws MatrixException;
	public boolean isSpecialization(Context pContext) throws MatrixException;
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean inheritedAbstract) throws MatrixException;
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean inheritedAbstract, boolean onlyInterfaces, boolean recurse) throws MatrixException;
	/**
	 * Each overload adds parameters to the one before it: first onlyInterfaces and recurse, then
	 * the int minExtendingLevel, whose accepted values are set by the implementation.
	 */
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean inheritedAbstract, boolean onlyInterfaces, boolean recurse, int minExtendingLevel) throws MatrixException;

	public boolean isLowObjectCount(Context context, boolean inheritedInterface) throws MatrixException;
	
	/**
	 * Unlike the flag checks around it, this returns a String URI and takes only the Context.
	 */
	public String getPublicResourceURI(Context context) throws MatrixException ;	
	
	public boolean isMayBeAggregated(Context context, boolean inheritedInterface) throws MatrixException;
	public boolean isAggregated(Context context, boolean inheritedInterface) throws MatrixException;
}
