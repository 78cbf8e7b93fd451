/*
 * Adapts a package object from the public dictionary API to the internal serializable package
 * interface, so the internal package serializer can write it as XML. Each getter forwards to the
 * wrapped package. The list getters wrap each returned public element in the matching internal
 * wrapper and always return a new, non-null list. Classes, interfaces and relation classes are
 * kept only when their exposition code equals the programmer level, while unique keys, path types
 * and properties pass through unfiltered. The customization test reads the package's
 * "Specialization" and "Deployment" properties, and the package itself is always reported as
 * programmer-exposed.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicClassSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicInterfaceSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPackageSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPropertySerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicRelationClassSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicUniqueKeySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryInterfaceSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPackageSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryRelationClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryUniqueKeySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.serializer.IPLMDictionaryPackageSerializer;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Wrap the IPLMDictionaryPublic interfaces for serialization purpose.
 * @see IPLMDictionaryPackageSerializableItf
 */
public class IPLMDictionaryPublicPackageWrapper implements IPLMDictionaryPackageSerializableItf
{
    /**
     * The public package that every call delegates to; it is assigned only in the constructor, so
     * all results reflect that one object's current state.
     */
    private IPLMDictionaryPublicPackageSerializableItf	_package;
    
    public IPLMDictionaryPublicPackageWrapper(IPLMDictionaryPublicPackageSerializableItf the_package)
    {
        this._package = the_package;
    }

    /**
     * Builds the package serializer over this wrapper rather than over the raw public package, so
     * the serializer sees the filtered and wrapped lists produced below; the pretty printer writes
     * its output to the caller's stream.
     */
    public void dumpAsXML(Context context,Writer stream)throws MatrixException, IOException {
        IPLMDictionaryPackageSerializableItf wrapper = (IPLMDictionaryPackageSerializableItf)this;
        IPLMDictionaryPackageSerializer pkgSerializer = new IPLMDictionaryPackageSerializer(wrapper);
        IPLMDictionaryPrettyPrinter printer = new IPLMDictionaryPrettyPrinter(stream);
        pkgSerializer.dumpAsXML(context,printer);
    }
    
    public String			getName()
    {
        return _package.getName();
    }
    
    public String			getPropertyValue(Context context, String propertyName)throws MatrixException
    {
        return _package.getPropertyValue(context,propertyName);
    }
    
    public List<String> 		getPrerequisites(Context context)throws MatrixException
    {
        return _package.getPrerequisites(context);
    }
    
    /**
     * True when either the specialization or the deployment check succeeds; specialization is
     * checked first, so the deployment property is read only when specialization is not "Yes".
     */
    public boolean			isCusto(Context context)throws MatrixException
    {
        if(isSpecializationPackage(context))
            return true;
        else if(isDeploymentPackage(context))
            return true;
        else
            return false;
    }
    
    /**
     * Wraps every property of the package in a property wrapper, keeping the original order; a
     * null list from the public package yields an empty list instead of null.
     */
    public List<IPLMDictionaryPropertySerializableItf>	getProperties(Context context)throws MatrixException
    {
        List<IPLMDictionaryPropertySerializableItf> results = new ArrayList<IPLMDictionaryPropertySerializableItf>();

        List<IPLMDictionaryPublicPropertySerializableItf> properties = _package.getProperties(context);
        if(properties == null) return results;
        for(IPLMDictionaryPublicPropertySerializableItf property : properties)
        {
            results.add(new IPLMDictionaryPropertyWrapper(property));
        }
        return results;
    }
    
    /**
     * Always answers programmer exposure without consulting the wrapped package, which is the same
     * level the class, interface and relation-class getters filter on.
     */
    public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context)throws MatrixException
    {
        IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition res = IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
        return res;
    }
    
    /**
     * Converts the integer type code from the public package into the internal enum through
     * fromInt; the meaning of each code is defined by that enum.
     */
    public IPLMDictionaryAccessUtil.IPLMDictionaryPackageType	getPackageType(Context context)throws MatrixException
    {
        IPLMDictionaryAccessUtil.IPLMDictionaryPackageType res = IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.fromInt(_package.getPackageType(context));
        return res;

    }
    
    /**
     * Keeps only classes whose integer exposition code equals PROGRAMMER.toInt(); a class
     * reporting any other code is silently dropped, so the serialized package can list fewer
     * classes than the public package holds. The exposition of every class is queried again on
     * each call.
     */
    public List<IPLMDictionaryClassSerializableItf> 		getClasses(Context context)throws MatrixException
    {
        List<IPLMDictionaryClassSerializableItf> results = new ArrayList<IPLMDictionaryClassSerializableItf>();
        List<IPLMDictionaryPublicClassSerializableItf> publicResults =  _package.getClasses(context);
        if(publicResults == null) return results;
        for(IPLMDictionaryPublicClassSerializableItf cl : publicResults)
        {
            if(cl.getCustomerExposition(context) == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER.toInt())
            {
                results.add(new IPLMDictionaryClassWrapper(cl));
            }
        }
        return results;
    }

    /**
     * Unlike classes, every unique key is wrapped with no exposition filter; null from the public
     * package gives an empty list.
     */
    public List<IPLMDictionaryUniqueKeySerializableItf> 	getUniqueKey(Context context)throws MatrixException 
    { 
        List<IPLMDictionaryUniqueKeySerializableItf> results = new ArrayList<IPLMDictionaryUniqueKeySerializableItf>();
        List<IPLMDictionaryPublicUniqueKeySerializableItf> publicResults = _package.getUniqueKeys(context);
        if(publicResults == null) return results;
        for(IPLMDictionaryPublicUniqueKeySerializableItf cl : publicResults)
        {
            results.add(new IPLMDictionaryUniqueKeyWrapper(cl));
        }
        return results;
    }
    
    /**
     * Applies the same programmer-exposition filter as getClasses, this time to interfaces.
     */
    public List<IPLMDictionaryInterfaceSerializableItf> 	getInterfaces(Context context)throws MatrixException 
    { 
        List<IPLMDictionaryInterfaceSerializableItf> results = new ArrayList<IPLMDictionaryInterfaceSerializableItf>();
        List<IPLMDictionaryPublicInterfaceSerializableItf> publicResults = _package.getInterfaces(context);
        if(publicResults == null) return results;
        for(IPLMDictionaryPublicInterfaceSerializableItf cl : publicResults)
        {
            if(cl.getCustomerExposition(context) == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER.toInt())
            {
                results.add(new IPLMDictionaryInterfaceWrapper(cl));
            }
        }
        return results;
    }
    
    /**
     * Applies the same programmer-exposition filter to relation classes; each kept relation class
     * is wrapped, so its own path types are converted when they are requested.
     */
    public List<IPLMDictionaryRelationClassSerializableItf> 	getRelationClasses(Context context)throws MatrixException 
    { 
        List<IPLMDictionaryRelationClassSerializableItf> results = new ArrayList<IPLMDictionaryRelationClassSerializableItf>();

        List<IPLMDictionaryPublicRelationClassSerializableItf> publicResults =_package.getRelationClasses(context);
        if(publicResults == null) return results;
        for(IPLMDictionaryPublicRelationClassSerializableItf cl : publicResults)
        {
            if(cl.getCustomerExposition(context) == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER.toInt())
            {
                results.add(new IPLMDictionaryRelationClassWrapper(cl));
            }
        }
        return results;
    }
    
    /**
     * Path types are wrapped without any filtering, in the order the public package returns them.
     */
    public List<IPLMDictionaryPathTypeSerializableItf>	getPathTypes(Context context)throws MatrixException 
    { 
        List<IPLMDictionaryPathTypeSerializableItf> results = new ArrayList<IPLMDictionaryPathTypeSerializableItf>();
        List<IPLMDictionaryPublicPathTypeSerializableItf> publicResults =_package.getPathTypes(context);
        if(publicResults == null) return results;
        for(IPLMDictionaryPublicPathTypeSerializableItf cl : publicResults)
        {
            results.add(new IPLMDictionaryPathTypeWrapper(cl));
        }
        return results;
    }
    
    /**
     * The "Deployment" property must equal "Yes" exactly; compareTo is case-sensitive, so "yes" or
     * "YES" gives false, and a missing (null) value also gives false.
     */
    public boolean	isDeploymentPackage(Context context)throws MatrixException
    {
        String res = _package.getPropertyValue(context,"Deployment");

        if (res != null && 0==res.compareTo("Yes"))
            return true;
        else
            return false;
    }
    
    public boolean	isSpecializationPackage(Context context)throws MatrixException
    {
        // Applies the same exact, case-sensitive "Yes" test to the "Specialization" property.
        String res = _package.getPropertyValue(context,"Specialization");
        if (res != null && 0==res.compareTo("Yes"))
            return true;
        else
            return false;
    }
    
    /**
     * The user description is taken from the package's admin description, not from one of its
     * properties.
     */
    public String 		getUserDescription(Context context)  throws MatrixException
    {
        return _package.getDescriptionFromAdmin(context);
    }
    
}
