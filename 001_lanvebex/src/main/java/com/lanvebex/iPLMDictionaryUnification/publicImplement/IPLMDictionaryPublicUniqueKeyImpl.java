package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPropertyItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This utility class provides public methods accessing to IPLMDictionaryUniqueKeyItf interfaces<br>
 * but only for programmer exposure<br>
 *
 */
public class IPLMDictionaryPublicUniqueKeyImpl implements IPLMDictionaryPublicUniqueKeyItf {
    
    /**
     * The wrapped dictionary unique key. Every method here delegates to it, and it is set only by
     * the constructor.
     */
    private IPLMDictionaryUniqueKeyItf _dicoUnique = null;
    
    /**
     * Protected constructor. Outside this package and its subclasses, instances come from wrappers
     * such as the package's getUniqueKeys.
     */
    protected IPLMDictionaryPublicUniqueKeyImpl(IPLMDictionaryUniqueKeyItf aUniqueKey) throws MatrixException
    {
        this._dicoUnique = aUniqueKey;
    }

    /**
     * Get the Class associated to the UniqueKey
     * @param context the application context
     * @return the Class associated to the UniqueKey
     * @throws MatrixException
     */
    @Override
    public IPLMDictionaryPublicClassItf getClasse(Context context) throws MatrixException
    {
        IPLMDictionaryClassItf classImpl = null;
        
        // getClass(Context) is the dictionary's overload that takes a context, not
        // java.lang.Object.getClass(). The public method is named getClasse.
        classImpl = this._dicoUnique.getClass(context);
        // When no class is associated, null is returned instead of a wrapper around null.
        if (classImpl != null)
            return new IPLMDictionaryPublicClassImpl(classImpl);
        else
            return null;
    }
    /**
     * Get the Interface associated to the UniqueKey
     * @param context the application context
     * @return the Interface associated to the UniqueKey
     * @throws MatrixException
     */
    @Override
    public IPLMDictionaryPublicInterfaceItf getInterface(Context context) throws MatrixException
    {
        IPLMDictionaryInterfaceItf intfImpl = null;
        
        // When no interface is associated, null is returned unwrapped.
        intfImpl = this._dicoUnique.getInterface(context);
        if (intfImpl != null)
            return new IPLMDictionaryPublicInterfaceImpl(intfImpl);
        else
            return null;
    }
    /**
     * Get the RelationshipType associated to the UniqueKey
     * @param context the application context
     * @return the RelationshipType associated to the UniqueKey
     * @throws MatrixException
     */
    @Override
    public IPLMDictionaryPublicRelationClassItf getRelationshipType(Context context) throws MatrixException
    {
        IPLMDictionaryRelationClassItf relationClassImpl = null;
        
        // When no relationship type is associated, null is returned unwrapped.
        relationClassImpl = this._dicoUnique.getRelationshipType(context);
        if (relationClassImpl != null)
            return new IPLMDictionaryPublicRelationClassImpl(relationClassImpl);
        else
            return null;
    }
    /**
     * Queries the list of attributes names used by the IPLMDictionaryUniqueKeyItf<br>
     * @param context
     * @return the list of attributes names.
     * @throws MatrixException
     */    
    public List<String> getUniqueKeyItems(Context context) throws MatrixException
    {
        // The list from the wrapped key is returned directly, without the new ArrayList copy that
        // the package name getters make.
        return this._dicoUnique.getUniqueKeyItems(context);
    }
    /**
     * Indicates if the UniqueKey is Enabled in current modeler context
     * @param context the application context
     * @return <code>true</code> if the UniqueKey is Enabled
     * @throws MatrixException
     */
    @Override
    public boolean isEnabled(Context context) throws MatrixException
    {
        // Whether the key is enabled is read in the current modeler context.
        return this._dicoUnique.isEnabled(context);
    }
    /**
     * Indicates if the UniqueKey is global<br>
     * @param context the application context
     * @return <code>true</code> if the UniqueKey is global
     * @throws MatrixException
     */
    @Override
    public boolean isGlobal(Context context) throws MatrixException
    {
        return this._dicoUnique.isGlobal(context);
    }
    /**
     * Returns internal name of the UniqueKey<br>
     * @return internal name of the UniqueKey
     */
    @Override
    public String getName()
    {
        return this._dicoUnique.getName();
    }
        
/**
 * Queries the list of IPLMDictionaryPublicPropertyItf associated to the UniqueKeyItf
 * @param context
 * @return List of IPLMDictionaryPublicPropertyItf
 * @throws MatrixException
 */
    public List<IPLMDictionaryPublicPropertyItf> getProperties(Context context) throws MatrixException
    {
        // The key's properties are wrapped as public property interfaces through
        // IPLMDictionaryHelper.wrap.
        return IPLMDictionaryHelper.wrap(IPLMDictionaryPublicPropertyItf.class, _dicoUnique.getProperties(context));
    }
    /**
     * Queries a property named propertyName associated to the UniqueKeyItf
     * @param context
     * @param name of the property
     * @return real value of the property
     * @throws MatrixException
     */
    public String getPropertyValue(Context context, String propertyName) throws MatrixException
    {
        return _dicoUnique.getPropertyValue(context, propertyName);
    }
    /**
     * Returns label of the IPLMDictionaryUniqueKeyItf in the User Session language
     * @param context
     * @return the label of the IPLMDictionaryUniqueKeyItf
     */
    public String getNLSValue(Context context) throws MatrixException
    {
        // The label is looked up under admin type "UniqueKey" in the context language. Unlike the
        // package label, no fallback to the internal name is applied.
        return EnoviaResourceBundle.getAdminI18NString(context, "UniqueKey", this.getName(), IPLMDicoUtils.getLanguageFromContext(context));
    }
    /**
     * Queries the list of IPLMDictionaryPublicAttributeItf associated to the UniqueKeyItf
     * @param context
     * @return list of IPLMDictionaryPublicAttributeItf associated to the UniqueKeyItf
     * @throws MatrixException
     */
    @Override
    public List<IPLMDictionaryPublicAttributeItf> getConstrainedAttributes(Context context) throws MatrixException
    {
        // New attribute wrappers are built on each call, in the order the wrapped key returns
        // them.
        List<IPLMDictionaryPublicAttributeItf> attributes = new ArrayList<IPLMDictionaryPublicAttributeItf>();
        
            List<IPLMDictionaryAttributeItf> load = this._dicoUnique.getConstrainedAttributes(context);
            Iterator<IPLMDictionaryAttributeItf>it = load.iterator();
            while(it.hasNext()){
                attributes.add(new IPLMDictionaryPublicAttributeImpl(it.next()));
            }
        return attributes;
    }
}
