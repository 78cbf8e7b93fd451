/*
 * Exposes a dictionary attribute through the public attribute interface by holding one internal
 * attribute and forwarding each query to it. Most methods return the internal result unchanged. A
 * few adapt it: they turn the unit and type results into strings and the protection into an int,
 * wrap the property list through the helper, and wrap the range in the public range class. The
 * wrapper keeps no state beyond the wrapped attribute, so each answer is whatever the internal
 * attribute reports at call time.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeRangeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPropertyItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPublicAttributeImpl implements  IPLMDictionaryPublicAttributeItf
{
	/**
	 * The only state. The constructor sets it once and every method reads it, so it must be
	 * non-null for any call to succeed.
	 */
	private IPLMDictionaryAttributeItf _attribute = null;
	
	/**
	 * Stores the given attribute without checking it, so this wrapper and the caller share the
	 * same object.
	 */
	public IPLMDictionaryPublicAttributeImpl(IPLMDictionaryAttributeItf iPLMDicoAttributeItf)
	{
		_attribute = iPLMDicoAttributeItf;
	}
	
	@Override
	public List<String> getAuthorizedValues(Context context) throws MatrixException { 
		
		return _attribute.getAuthorizedValues(context);
	
	}

	@Override
	public String getDefaultValue(Context context) throws MatrixException {
		
		return _attribute.getDefaultValue(context);
	
	}

	@Override
	public boolean hasDefault(Context context) throws MatrixException {
		
		return _attribute.hasDefault(context);
	
	}

	public String getEnumName(Context context) throws MatrixException{
		
		return _attribute.getEnumName(context);
	
	}

	@Override
	public int getMaxLength(Context context) throws MatrixException{
		
		return _attribute.getMaxLength(context);
	
	}

	/**
	 * The internal unit object is converted with toString, so the public API only sees its text
	 * form.
	 */
	@Override
	public String getPreferredUnit(Context context) throws MatrixException{
		
		return _attribute.getPreferredUnit(context).toString();
	
	}


	/**
	 * The public primitive is the string form of the internal attribute type rather than a
	 * separate property.
	 */
	@Override
	public String getPrimitive(Context context) throws MatrixException{
		
		return _attribute.getType(context).toString();
	
	}

	@Override
	public String getDimension(Context context) throws MatrixException{
		
		return _attribute.getDimension(context);
	
	}

	/**
	 * The internal protection object is reduced to its int code through toInt for the public
	 * interface.
	 */
	@Override
	public int getProtection(Context context) throws MatrixException{
		
		return _attribute.getProtection(context).toInt();
	
	}

	/**
	 * Passes the public entity straight through, so the internal attribute decides the protection
	 * for that entity.
	 */
	public int getProtection2(Context context, IPLMDictionaryPublicEntityItf itf) throws MatrixException{
		
		return _attribute.getProtection2(context, itf);
	
	}
	
	public boolean hasMagnitude(Context context) throws MatrixException{
		
		return _attribute.hasMagnitude(context);
	
	}

	@Override
	public boolean hasRangeDefined(Context context) throws MatrixException{
		
		return _attribute.hasRangeDefined(context);
	
	}

	@Override
	public boolean isMultiValuated(Context context) throws MatrixException{
		
		return _attribute.isMultiValuated(context);
	
	}

	public boolean isPLMImpacting(Context context) throws MatrixException{
		
		return _attribute.isPLMImpacting(context);
	
	}

	@Override
	public boolean isResetOnCloning(Context context) throws MatrixException{
		
		return _attribute.isResetOnCloning(context);
	
	}

	@Override
	public boolean isResetOnRevision(Context context) throws MatrixException{
		
		return _attribute.isResetOnRevision(context);
	
	}

	@Override
	public String getName() {
	
		return _attribute.getName();
	
	}

	@Override
	public String getFullName(Context context) throws MatrixException{
		 
		return _attribute.getFullName(context);
	
	}

	/**
	 * The helper wraps the internal property list as public property interfaces, so callers
	 * receive public types rather than internal ones.
	 */
	public List<IPLMDictionaryPublicPropertyItf> getProperties(Context context) throws MatrixException {
		
		return IPLMDictionaryHelper.wrap(IPLMDictionaryPublicPropertyItf.class, _attribute.getProperties(context));
	
	}

	@Override
	public String getPropertyValue(Context context, String propertyName) throws MatrixException{
		
		return _attribute.getPropertyValue(context, propertyName);
	
	}

	/**
	 * This two-argument overload forwards only the property name. The four-argument overload below
	 * also passes the language, a fallback value and the exact flag.
	 */
	public String getNLSValue(Context context, String propertyName) throws MatrixException{
		
		return _attribute.getNLSValue(context, propertyName);
	
	}

	@Override
	public String getNLSValue(Context context, String language, String defaultValue, boolean exact) throws MatrixException{
		
		return _attribute.getNLSValue(context, language, defaultValue, exact);
	
	}

	public String getNLSValueForRange(Context context, String language, String rangeValue) throws MatrixException{
		
		return _attribute.getNLSValueForRange(context, language, rangeValue);
	
	}

	/**
	 * Asks the attribute for its range once to test for null and again to build the wrapper. An
	 * attribute with no range yields null, not a wrapper around null.
	 */
	@Override
	public IPLMDictionaryPublicAttributeRangeItf getRange(Context context) throws MatrixException {
		
		return _attribute.getRange(context) == null ? null : new IPLMDictionaryPublicAttributeRangeImpl(_attribute.getRange(context));
	
	}

	@Override
	public boolean isLocalAttribute(Context context) throws MatrixException{
		
		return _attribute.isLocalAttribute(context);
	
	}

	@Override
	public boolean isBasicAttribute()
	{
		return _attribute.isBasicAttribute();
	}

	@Override
	public boolean isMultiline(Context context) throws MatrixException {
		return _attribute.isMultiline(context);
	}

	@Override
	public String getOwner(Context context) throws MatrixException{
		return _attribute.getOwner(context);
	}

	@Override
	public String getUIAccess(Context context) throws MatrixException {
		return _attribute.getUIAccess(context);
	}

}
