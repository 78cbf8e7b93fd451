package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPropertyItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVolatile;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Public wrapper for a dictionary volatile. Unlike the other wrappers, it holds a new
 * IPLMDictionaryVolatile built from the argument instead of the argument itself.
 */
public class IPLMDictionaryPublicVolatileImpl implements
		IPLMDictionaryPublicVolatileItf {

	/**
	 * Always an IPLMDictionaryVolatile created in the constructor, never the object the caller
	 * passed in.
	 */
	private IPLMDictionaryVolatileItf _dicoVolatile;
	/**
	 * Constructor
	 * @param volatileItf
	 */
	public IPLMDictionaryPublicVolatileImpl(IPLMDictionaryVolatileItf volatileItf)
	{
		// The argument's own name is read here, so a null argument throws NullPointerException.
		// All later calls go to the new object.
		this._dicoVolatile = new IPLMDictionaryVolatile(volatileItf, volatileItf.getName());
	}
	/**
	 * Queries the access mode of the attribute
	 * @param context the application context
	 * @return the access mode
	 */
    public String getAccessMode(Context context) throws MatrixException
    {
            // Returns the access mode from the new IPLMDictionaryVolatile created in the
            // constructor.
            return this._dicoVolatile.getAccessMode(context);
    }
    /**
     * Query accessor of the volatile
     * @param context the application context
     * @return the accessor of the volatile.
     */
    public String getAccessor(Context context) throws MatrixException
    {
        return this._dicoVolatile.getAccessor(context);
    }
    /**
     * Queries the type of the attribute in 3DSpace
     * @param context the application context
     * @return the type of the attribute
     */
    public String getTypeName(Context context) throws MatrixException 
    {
        return this._dicoVolatile.getTypeName(context);
    }
    /**
     * Gets the full name of the volatile
     * @param context the application context
     * @return <code>String</code> full name of the volatile
     */
    public String getFullName(Context context) throws MatrixException
    {
        return this._dicoVolatile.getFullName(context);
    }
    /**
     * Queries the name of the related dimension if any<br>
     * @param context the application context<br>
     * @return the name of the related dimension of the entity volatile<br>
     */
    public String getDimension(Context context) throws MatrixException
    {
        return this._dicoVolatile.getDimension(context);
    }
    /**
     * Returns internal name of the volatile<br>
     * @return internal name of the volatile
     */
    public String getName()
    {
        // Needs no context, so it can be called before any session lookup.
        return this._dicoVolatile.getName();
    }
    /**
     * Queries the list of IPLMDictionaryPublicPropertyItf associated to the VolatileItf
     * @param context
     * @return List of IPLMDictionaryPublicPropertyItf
     * @throws MatrixException
     */
    public List<IPLMDictionaryPublicPropertyItf> getProperties(Context context) throws MatrixException
    {
        // The properties of the new IPLMDictionaryVolatile are wrapped as public property
        // interfaces.
        return IPLMDictionaryHelper.wrap(IPLMDictionaryPublicPropertyItf.class, _dicoVolatile.getProperties(context));
    }

    /**
     * Queries a property named propertyName associated to the VolatileItf
     * @param context
     * @param name of the property
     * @return real value of the property
     * @throws MatrixException
     */
    public String getPropertyValue(Context context, String propertyName) throws MatrixException
    {
         return _dicoVolatile.getPropertyValue(context, propertyName);
    }
    /**
     * Returns label of the IPLMDictionaryVolatileItf in the User Session language
     * @param context
     * @return the label of the IPLMDictionaryVolatileItf
     */
    public String getNLSValue(Context context) throws MatrixException
    {
        // The label is looked up under admin type "Attribute" in the context language. No fallback
        // is applied when no translation exists.
        return EnoviaResourceBundle.getAdminI18NString(context, "Attribute", this.getName(), IPLMDicoUtils.getLanguageFromContext(context));
    }
    
    /**
     * Query if the volatile is multivalued.
     * @param context the application context
     * @return <code>true</code> if the volatile is multivalued
     */
    public boolean isMultiValuated(Context context) throws MatrixException
    {
        // Delegates to the new IPLMDictionaryVolatile created in the constructor.
        return this._dicoVolatile.isMultiValuated(context);
    }
}
