/*
 * Describes a plain attribute built only from constructor values: name, type, protection and
 * multi-value flag. Every other query gets a fixed answer, such as no default, range, properties
 * or owner, and no reset on cloning or revision. The type decides the maximum length reported. The
 * protection decides the customer exposition. NLS labels come from the resource bundle, with the
 * short name as fallback.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryProtection;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionarySimpleType;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Un attribut simple.
 */
public class IPLMDictionaryAttributeBasic implements IPLMDictionaryAttributeItf
    {
    private String _name;
    private IPLMDictionarySimpleType _type;
    private IPLMDictionaryProtection _protection;
    private boolean _multiValuated;
    private boolean _onBuildDefinitionStream=false;

    private boolean _multiline;
    /**
     * Length reported for STRING attributes; nothing in this class changes it from 128.
     */
    private int _maxLength = 128;
    /**
     * Type and protection are stored without checks. A null type makes getMaxLength throw
     * NullPointerException, and a null protection does the same in the exposition methods.
     */
    public IPLMDictionaryAttributeBasic(String name,IPLMDictionarySimpleType type,IPLMDictionaryProtection protection,boolean multiValuated)
        {
        _name = name;
        _type = type;
        _protection = protection;
        _multiValuated = multiValuated;
        }

    @Override
    public IPLMDictionarySimpleType getType(Context context) throws MatrixException
        {
        return _type;
        }

    @Override
    public String getDefaultValue(Context context) throws MatrixException
        {
        return "";
        }

    @Override
    public boolean hasDefault(Context context) throws MatrixException
        {
        return false;
        }

    @Override
    public int getMaxLength(Context context) throws MatrixException
        {
        int ret = _maxLength;
        // A STRING attribute gives 128 and any other type gives -1.
        if (!_type.equals(IPLMDictionarySimpleType.STRING)) ret = -1;
        return ret;
        }

    @Override
    public boolean isPLMImpacting(Context context) throws MatrixException
        {
        return false;
        }

    @Override
    public IPLMDictionaryProtection getProtection(Context context) throws MatrixException
        {
        return _protection;
        }

    @Override
    public int getProtection2(Context context, IPLMDictionaryPublicEntityItf aEntity) throws MatrixException
        {
        // The entity argument is ignored; the integer comes from the protection set at
        // construction.
        return getProtection(context).toInt();
        }

    @Override
    public boolean isBasicAttribute()
        {
        return true;
        }

    @Override
    public boolean isResetOnCloning(Context context) throws MatrixException
        {
        return false;
        }

    @Override
    public boolean isResetOnRevision(Context context) throws MatrixException
        {
        return false;
        }

    @Override
    public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException
        {
        return null;
        }

    @Override
    public String getPropertyValue(Context context, String property) throws MatrixException
        {
        return null;
        }

    @Override
    public String getName()
        {
        return _name;
        }

    @Override
    public boolean isMultiValuated(Context context) throws MatrixException
        {
        return _multiValuated;
        }

    @Override
    public boolean isLocalAttribute(Context context) throws MatrixException
        {
        return true;
        }

    @Override
    public IPLMDictionaryAttributeRangeItf getRange(Context context) throws MatrixException
        {
        return null;
        }

    @Override
    public boolean hasRangeDefined(Context context) throws MatrixException
        {
        return false;
        }

	@Override
	public IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException {
		// EXTERNAL, EXTERNALRO, FREE and USER map to PROGRAMMER, and every other protection maps
		// to NONE.
		if (_protection.equals(IPLMDictionaryProtection.EXTERNAL) ||
				_protection.equals(IPLMDictionaryProtection.EXTERNALRO) ||
				_protection.equals(IPLMDictionaryProtection.FREE) ||
				_protection.equals(IPLMDictionaryProtection.USER))
					return IPLMDictionaryCustomerExposition.PROGRAMMER;
		return IPLMDictionaryCustomerExposition.NONE;
	}

    @Override
    public boolean hasCustomerExposition(Context context) throws MatrixException
        {
    	// PROGRAMMERONLY is also accepted. As implemented in this class, getCustomerExposition
    	// returns only PROGRAMMER or NONE, so the result is true exactly for the four protections
    	// it lists.
    	IPLMDictionaryCustomerExposition ce = getCustomerExposition(context);
        return ce == IPLMDictionaryCustomerExposition.PROGRAMMER || ce == IPLMDictionaryCustomerExposition.PROGRAMMERONLY;
        }

    @Override
    public List<String> getAuthorizedValues(Context context) throws MatrixException
        {
        return null;
        }

  	@Override
  	public String getEnumName(Context context) throws MatrixException
		{
		return null;
		}

	@Override
	public boolean fromFileDico()
		{
		return false;
		}

	@Override
	public String getDimension(Context context) throws MatrixException
		{
		return "";
		}


	@Override
	public String getPreferredUnit(Context context) throws MatrixException
		{
		return "";
		}


	@Override
	public String getFullName(Context context)
		{
		// The full name is the plain name, which getNLSValue uses as the resource key.
		return _name;
		}
	
	@Override
	public String getNLSValue(Context context,String aFieldName) throws MatrixException
		{
		// The field name is not used; passing inLa3 as false makes the language come from the
		// context.
		return getNLSValue(context,aFieldName,"",false);
		}
		
	
	@Override
	public String getNLSValue(Context context, String aFieldName, String linla3, boolean inLa3)
    	throws MatrixException 
    	{
    	String fullName = getFullName(context);
		String name;
		// With inLa3 true the caller's language code linla3 is used; otherwise the language is
		// read from the context. Both look up the full name under BusinessType with the Attribute
		// suffix.
		if (inLa3) name = EnoviaResourceBundle.getMXI18NString(context,fullName,"BusinessType",linla3,"Attribute");
		else 
			{
			String lInContextLa3 = IPLMDicoUtils.getLanguageFromContext(context);
			name = EnoviaResourceBundle.getMXI18NString(context,fullName,"BusinessType",lInContextLa3,"Attribute");
			}
		// A result that still holds the emxFramework.Attribute. prefix counts as untranslated, and
		// the attribute name is shown instead, minus everything up to and including its first dot.
		// Pkg.Weight becomes Weight, and a name with no dot is kept whole.
		if (name.contains("emxFramework.Attribute."))
			{
            name = getName();
            if (name.contains(".")) name = name.substring(name.indexOf(".") + 1);
			}

        return name;
    	}
	
	@Override
	public void setOnBuildDefinitionStream(boolean aB)
		{
		_onBuildDefinitionStream = aB;
		}


	@Override
	public boolean isMultiline(Context context) throws MatrixException
		{
		return false;
		}


	@Override
	public String getOwner(Context context) throws MatrixException
		{
		return null;
		}


	@Override
	public boolean hasMagnitude(Context context) throws MatrixException
		{
		return false;
		}


	@Override
	public String getNLSValueForRange(Context context, String aFieldName, String rangeValue) throws MatrixException
		{
		// No range labels exist here, so null is returned for any field and value.
		return null;
		}
	
	@Override
	public String getUIAccess(Context context) throws MatrixException
		{
		return null;
		}

    }
