/*
 * Declares the read contract for one attribute of the dictionary: identity (name, full name,
 * owner), typing (simple type, enum, dimension and preferred unit, maximum length,
 * multi-valuation), values (default, range, authorized values) and behaviour flags (protection,
 * reset on cloning or revision, customer exposition, PLM impact). Most queries take a
 * matrix.db.Context and can fail with MatrixException. isBasicAttribute and getName need no
 * Context, and getFullName declares no checked exception. Through IPLMDictionaryElementItf it also
 * inherits the property list and property lookup by name.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps an attribute in the iPLM Dictionary
 */
public interface IPLMDictionaryAttributeItf extends IPLMDictionaryElementItf
{
	/**
	 * Returns true if it is basic attribute
	 */
	boolean isBasicAttribute();
	
	String getEnumName(Context pContext) throws MatrixException;
	boolean isLocalAttribute(Context pContext) throws MatrixException;
	IPLMDictionaryAccessUtil.IPLMDictionarySimpleType getType(Context pContext) throws MatrixException;
	String getDefaultValue(Context pContext) throws MatrixException;
	boolean hasDefault(Context pContext) throws MatrixException;
	int getMaxLength(Context pContext) throws MatrixException;
	boolean isPLMImpacting(Context pContext) throws MatrixException;
	IPLMDictionaryAccessUtil.IPLMDictionaryProtection getProtection(Context pContext) throws MatrixException;
	/**
	 * Unlike getProtection, which returns an enum, this variant also takes a public entity and
	 * returns a plain int.
	 */
	int getProtection2(Context pContext, IPLMDictionaryPublicEntityItf entity) throws MatrixException;
	boolean isResetOnCloning(Context pContext) throws MatrixException;
	boolean isResetOnRevision(Context pContext) throws MatrixException;
	public boolean hasCustomerExposition(Context pContext) throws MatrixException;
	public boolean isMultiValuated(Context pContext) throws MatrixException;
	
	boolean hasRangeDefined(Context pContext) throws MatrixException;
	boolean hasMagnitude(Context pContext) throws MatrixException;
	public IPLMDictionaryAttributeRangeItf getRange(Context pContext) throws MatrixException;
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context pContext)throws MatrixException;
	public List<String> getAuthorizedValues(Context pContext) throws MatrixException;
	
	/**
	 * Redeclares the inherited getName with the same signature; it takes no Context, so it needs
	 * no database lookup that could fail.
	 */
	String getName();
	String getDimension(Context pContext) throws MatrixException;
	String getPreferredUnit(Context pContext) throws MatrixException;
	
	/**
	 * Returns the name in the form package_name.element_name
	 */
	public String getFullName (Context pContext);
    String getNLSValue(Context pContext,String pMessage) throws MatrixException;
    String getNLSValue(Context pContext,String pMessage,String bundle,boolean ignoreCase) throws MatrixException;
	/**
	 * The bundle comes before the message here, which is the reverse of the four-argument
	 * getNLSValue, so keep argument order in mind when switching between the two.
	 */
	public String getNLSValueForRange(Context pContext, final String pBundle, final String pMessage)	throws MatrixException;

	String getOwner(Context pContext) throws MatrixException;
	void setOnBuildDefinitionStream(boolean onBuildDefinitionStream);

    boolean isMultiline(Context pContext) throws MatrixException;
    String getUIAccess(Context pContext) throws MatrixException;
}
