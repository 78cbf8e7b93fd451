package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class defines a implementation of an attribute of IPLMDictionary, extending 
 * <b>IPLMDictionaryCoreObjectImpl</b> and implementing <b>IPLMDictionaryCoreAttributeItf</b> , it delegates object's 
 * interface requests to the <b>IPLMDictionaryAttributeItf</b> wrapped class
 * 
 */
public class IPLMDictionaryCoreAttributeImpl extends IPLMDictionaryCoreObjectImpl implements IPLMDictionaryCoreAttributeItf {

	/**
	 * Typed reference to the same object that the superclass holds as a plain element, kept so
	 * attribute-only calls need no cast.
	 */
	private IPLMDictionaryAttributeItf _attribute;
	
	/**
	 * construct an object wrapping the given IPLMDictionaryAttributeItf one
	 * @param attribute : the wrapped object
	 */
	public IPLMDictionaryCoreAttributeImpl(IPLMDictionaryAttributeItf attribute) {
		// The superclass stores the same reference, so getName and property lookups answer for
		// this attribute.
		super(attribute);
		this._attribute = attribute;
	}

	/**
	 * Return the set of authorized values
	 * @param context : current context
	 * 
	 * @return the authorized values 
	 * @throws MatrixException
	 */
	public List<String> getAuthorizedValues(Context context)
			throws MatrixException {
		return _attribute.getAuthorizedValues(context);
	}

	/**
	 * @param context : current context
	 * @return : the customer exposition of the attribute as an integer.
	 * @throws MatrixException
	 */
	public int getCustomerExposition(Context context) throws MatrixException {
		// The wrapped call returns an object whose toInt() gives the int this interface exposes;
		// getProtection and getType convert the same way.
		return _attribute.getCustomerExposition(context).toInt();
	}

	/**
	 * Return the default value of the Attribute
	 * @param context : current context
	 * 
	 * @return : value returned as a string
	 * @throws MatrixException
	 */
	public String getDefaultValue(Context context) throws MatrixException {
		return _attribute.getDefaultValue(context);
	}

	/**
	 * Return the name of the enumerate linked to the attribute
	 * @param context : current context
	 * 
	 * @return
	 * @throws MatrixException
	 */
	public String getEnumName(Context context) throws MatrixException {
		return _attribute.getEnumName(context);
	}
	/**
	 * @param context : current context
	 * @return the maximum number of character for the attribute
	 * @throws MatrixException
	 */
	public int getMaxLength(Context context) throws MatrixException {
		return _attribute.getMaxLength(context);
	}

	/**
	 * @param context : current context
	 * 
	 * @return the protection of the attribute as an integer.
	 * @throws MatrixException
	 */
	public int getProtection(Context context) throws MatrixException {
		return _attribute.getProtection(context).toInt();
	}

	/**
	 * @param context : current context
	 * @return the range of allowed values for this attribute, null if none.
	 * @throws MatrixException
	 */
	public IPLMDictionaryCoreAttributeRangeItf getRange(Context context)
			throws MatrixException {
		IPLMDictionaryAttributeRangeItf range = _attribute.getRange(context);
		// A null range stays null, so callers can test for "no range". Otherwise a new wrapper is
		// built on every call, so two calls never return the same object.
		return range != null ? new IPLMDictionaryCoreAttributeRangeImpl(range) : null;
	}

	/**
	 * @param context : current context
	 * @return the value type of the attribute  : string, numerical, boolean, text, timestamp
	 * @throws MatrixException
	 */
	public int getType(Context context) throws MatrixException {
		return _attribute.getType(context).toInt();
	}

	/**
	 * @param context : current context
	 * @return True if the attribute is exposed to customer, False otherwise. 
	 * @throws MatrixException
	 */
	public boolean hasCustomerExposition(Context context)
			throws MatrixException {
		return _attribute.hasCustomerExposition(context);
	}

	/**
	 * @param context : current context
	 * @return  True if the range is defined 
	 * @throws MatrixException
	 */
	public boolean hasRangeDefined(Context context) throws MatrixException {
		return _attribute.hasRangeDefined(context);
	}

	/**
	 * @return True if the attribute is a basic ENOVIA attribute.
	 */
	public boolean isBasicAttribute() {
		return _attribute.isBasicAttribute();
	}

	/**
	 * @param context : curent context
	 * @return True if the attribute is local to the CAx application.
	 * @throws MatrixException
	 */
	public boolean isLocalAttribute(Context context) throws MatrixException {
		return _attribute.isLocalAttribute(context);
	}

	/**
	 * @param context : curent context
	 * @return exposition of a multivaluated attribute. True if an attribute is a multivaluated attribute.
	 * @throws MatrixException
	 */
	public boolean isMultiValuated(Context context) throws MatrixException {
		return _attribute.isMultiValuated(context);
	}

	/**
	 * @param context : curent context
	 * @return exposition of a PLM impacting attribute
	 * @throws MatrixException
	 */
	public boolean isPLMImpacting(Context context) throws MatrixException {
		return _attribute.isPLMImpacting(context);
	}

	/**
	 * @return exposition of a reset attribute on Cloning.
	 * @throws MatrixException
	 */
	public boolean isResetOnCloning(Context context) throws MatrixException {
		return _attribute.isResetOnCloning(context);
	}

	/**
	 * @return exposition of a reset attribute on Revision.
	 * @throws MatrixException
	 */
	public boolean isResetOnRevision(Context context) throws MatrixException {
		return _attribute.isResetOnRevision(context);
	}
	
	/**
	 * Return the full name of the attribute
	 * 
	 * @return Full name of attribute; "RepoPrivilege" is only prefixed with a dot
	 * @throws MatrixException
	 */
	@Override
	public String getFullName(Context context) throws MatrixException {
		// The name comes from the superclass wrapper and must be non-null here. The check is an
		// exact, case-sensitive match.
		String entityName = getName();
		// "RepoPrivilege" skips the wrapped full name and becomes ".RepoPrivilege", with nothing
		// before the dot. A lookup of "RepoPrivilege" in the entity wrapper's getAttribute still
		// finds it, because the dot-prefixed suffix matches.
		if (entityName.equals("RepoPrivilege")) 
			entityName = "." + entityName;
		else
			entityName = _attribute.getFullName(context);
		return (entityName);
	}
}
