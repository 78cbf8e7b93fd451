package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicDimensionItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPackageItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPropertyItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryDimensionItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This utility class provides public methods accessing to IPLMDictionaryPackageItf interfaces<br>
 * but only for programmer exposure<br>
 *
 */
public class IPLMDictionaryPublicPackageImpl implements IPLMDictionaryPublicPackageItf 
{
    /**
     * The wrapped dictionary package. Every method here delegates to it, and it is set only by the
     * constructor.
     */
    private IPLMDictionaryPackageItf _dicoPackage = null;
    /**
     * Protected constructor. Outside this package and its subclasses, instances come from find,
     * which wraps only programmer-exposed packages.
     */
    protected IPLMDictionaryPublicPackageImpl(IPLMDictionaryPackageItf aPackage) throws MatrixException
    {
        this._dicoPackage = aPackage;
    }
    
    /**
     * Find the packages with user programmer exposure level associated to it
     * @param context the application context
     * @param packageName the name of the package to look for
     * @return the instance of the package with the corresponding name, else <code>null</code> if no package is found
     * @throws MatrixException
     */
    public static IPLMDictionaryPublicPackageImpl find(Context context, String packageName) throws MatrixException
    {
        IPLMDictionaryPackageItf dicoPackage;
        IPLMDictionary dico;
        // Stays UNDEFINED when no package has this name, so the exposure test below fails and null
        // is returned.
        IPLMDictionaryCustomerExposition exposition = IPLMDictionaryCustomerExposition.UNDEFINED;
        
        dico = new IPLMDictionary();
        
        //Try to find a package with explicit name
        dicoPackage = dico.getPackage(context, packageName);
        if (dicoPackage != null)
            exposition = dicoPackage.getCustomerExposition(context);
        // Only PROGRAMMER and PROGRAMMERONLY exposures are published. A package with any other
        // exposure gives null, the same as an unknown name.
        if ((dicoPackage != null) && ((exposition == IPLMDictionaryCustomerExposition.PROGRAMMER) || (exposition == IPLMDictionaryCustomerExposition.PROGRAMMERONLY)))
        {
            return (new IPLMDictionaryPublicPackageImpl(dicoPackage));
        }
        else
        {
            return null;
        }
    }
    /**
     * Queries the list of IPLMDictionaryPublicPropertyItf associated to the package
     * @param context
     * @return List of IPLMDictionaryPublicPropertyItf
     * @throws MatrixException
     */
    public List<IPLMDictionaryPublicPropertyItf> getProperties(Context context) throws MatrixException
    {    
            // The package's properties are wrapped as public property interfaces through
            // IPLMDictionaryHelper.wrap.
            return IPLMDictionaryHelper.wrap(IPLMDictionaryPublicPropertyItf.class, _dicoPackage.getProperties(context));
    }
    /**
     * Queries a property named propertyName associated to the package
     * @param context
     * @param name of the property
     * @return real value of the property
     * @throws MatrixException
     */
    public String getPropertyValue(Context context, String propertyName) throws MatrixException
    {
         return _dicoPackage.getPropertyValue(context, propertyName);
    }

    /**
     * Queries the list of derivable IPLMDictionaryPublicClassItf of current package
     * @param context
     * @return the IPLMDictionaryPublicClassItf list of the package
     * @throws MatrixException
     */
    public List<IPLMDictionaryPublicClassItf> getDerivableClasses(Context context) throws MatrixException
    {
        // This filters the result of getClasses, so every call builds fresh wrappers. The order of
        // the package's class list is kept.
        List<IPLMDictionaryPublicClassItf> derivableClasses = new ArrayList<IPLMDictionaryPublicClassItf>();
        List<IPLMDictionaryPublicClassItf> classes = this.getClasses(context);
        Iterator<IPLMDictionaryPublicClassItf> it = classes.iterator();
        while(it.hasNext()){
            IPLMDictionaryPublicClassItf cls = it.next();
            // A MatrixException from isSpecializable ends the whole call; no partial list is
            // returned.
            if (cls.isSpecializable(context))
                derivableClasses.add(cls);
        }
        return derivableClasses;
    }
    /**
     * Queries the list of derivable IPLMDictionaryPublicInterfaceItf of current package
     * @param context
     * @return the IPLMDictionaryPublicInterfaceItf list of the package
     * @throws MatrixException
     */
    public List<IPLMDictionaryPublicInterfaceItf> getDerivableInterfaces(Context context) throws MatrixException
    {
        // Same filter as getDerivableClasses, applied to the interface list.
        List<IPLMDictionaryPublicInterfaceItf> derivableInterfaces = new ArrayList<IPLMDictionaryPublicInterfaceItf>();
        List<IPLMDictionaryPublicInterfaceItf> interfaces = this.getInterfaces(context);
        Iterator<IPLMDictionaryPublicInterfaceItf> it = interfaces.iterator();
        while(it.hasNext()){
            IPLMDictionaryPublicInterfaceItf intf = it.next();
            if (intf.isSpecializable(context))
                derivableInterfaces.add(intf);
        }
        return derivableInterfaces;
    }
    /**
     * Get the type associated to the package<br>
     * @param context the application context
     * @return int value of the IPLMDictionaryPackageType related to the package
     * @throws MatrixException
     */
    public int getPackageType(Context context) throws MatrixException
    {
        // The package type enum is handed out as its int code.
        return _dicoPackage.getPackageType(context).toInt();
    }
    /**
     * Returns internal name of the package
     * @return internal name of the package
     */
    public String getName()
    {
        return _dicoPackage.getName();
    }
    /**
     * Query if the package is Specializable
     * @param context
     * @return <code>true</code> if the package is Specializable
     * @throws MatrixException
     */
    @Override
    public boolean isSpecializable(Context context) throws MatrixException
    {
        return _dicoPackage.isSpecializable(context);
    }
    /**
     * Query if the pacakge is Specializable or Extensible
     * @param context
     * @return <code>true</code> if the package is Specializable or Extensible
     * @throws MatrixException
     */
    @Override
    public boolean isSpecializableOrExtensible(Context context) throws MatrixException
    {
        return _dicoPackage.isSpecializableOrExtensible(context);
    }
    /**
     * Get the programer exposure explicitly declared in the metamodel
     * @return the programer exposure explicitly declared in the metamodel
     * @throws MatrixException
     */
    public int getCustomerExposition(Context context) throws MatrixException
    {
        // The exposure enum is handed out as its int code, matching the constants tested in find.
        return _dicoPackage.getCustomerExposition(context).toInt();
    }
    /**
     * Queries the prerequisites packages of the current one in current modeler context
     * @param context the application context
     * @return List of the packages that are prerequisites of the current package in the current modeler context
     * If no matching package than list will be empty
     */
    public List<String> getPrerequisites(Context context) throws MatrixException
    {
        // Each direct prerequisite is replaced by the nearest programmer-exposed packages found at
        // or below it. For example, if hidden H depends on public P, the result holds P instead of
        // H.
        ArrayList<String> res;
        //Consolidate prerequisites
        res = new ArrayList<String>();
        // Any exception stops the walk. The method then returns what was gathered so far and never
        // throws for lookup failures.
        try
        {
            ArrayList<String> allPrereq = new ArrayList<String>();
            // Copied first, so the walk below never iterates over the list the wrapped package
            // returned.
            allPrereq.addAll(this._dicoPackage.getPrerequisites(context));
            Iterator<String> it = allPrereq.iterator();
            while (it.hasNext()) 
            {
                
                res.addAll(getFirstPublicPrerequisites(context,it.next()));
            }
        }
        catch (Exception ex)
        {
        }
        
        // Lists with zero or one entry cannot hold duplicates, so they skip this pass.
        if (res.size() > 1)
        {
            //1st need to remove possible duplicated packages
            Set<String> uniqueElements = new HashSet<String>();
            Iterator<String> it = res.iterator();
            while (it.hasNext()) 
            {
                // Later repeats are dropped and the first occurrence keeps its place. For example,
                // [A, B, A, C] becomes [A, B, C].
                if (!uniqueElements.add(it.next())) 
                {
                    it.remove();
                }
            }
        }
        
        return res;
    }
    
    /**
     * Queries the COREPrerequisites package of the current one in current modeler context
     * @param context the application context
     * @return PLMCORE if it is a direct or deeper prerequisite, otherwise null
     */
    @Override
    public String getCOREPrerequisite(Context context) throws MatrixException
    {
        // Null means PLMCORE was not found either directly or deeper, or an exception ended the
        // search.
        String res = null;
        try
        {
            //Look for PLMCORE among the direct prerequisites
            ArrayList<String> firstPublicPacks = new ArrayList<String>();
            firstPublicPacks.addAll(this._dicoPackage.getPrerequisites(context));
            Iterator<String> it = firstPublicPacks.iterator();
            while (it.hasNext()) 
            {
                String packName = it.next();
                // This is an exact, case-sensitive name match against the direct prerequisites
                // only.
                if (packName.equals("PLMCORE"))
                {
                    res = packName;
                    break;
                }
            }
            //Otherwise go deeper through the prerequisite hierarchy
            if (res == null)
            {
                // The deeper search runs through the public dictionary, so each step recurses into
                // the public getCOREPrerequisite of the prerequisite package.
                IPLMDictionaryPublicItf dico = new IPLMDictionaryPublicFactory().getDictionary();;
                
                String enhancerPackage = "";
                it = firstPublicPacks.iterator();
                while (it.hasNext()) 
                {
                    String packName = it.next();
                    // When this lookup returns null, that prerequisite's branch is skipped and the
                    // search moves to the next name.
                    IPLMDictionaryPublicPackageItf prereqPack = dico.getPackage(context, packName, true);
                    if (prereqPack != null)
                    {
                        String pckagePrereq = prereqPack.getCOREPrerequisite(context);
                        // The search is depth first in prerequisite order and stops at the first
                        // branch that reaches PLMCORE.
                        if((pckagePrereq != null) && (pckagePrereq.equals("PLMCORE")))
                        {
                            res = pckagePrereq;
                            break;
                        }
                    }
                }
                
            }
        }
        catch (Exception ex)
        {
        }
        
        return res;
    }
    
    /**
     * Queries the prerequisites packages that are public of the current one in current modeler context
     * @param context the application context
     * @return the list of the packages that are prerequisites and public of the current package in the current modeler context
     * If no matching package than list will be empty
     */
    private List<String> getFirstPublicPrerequisites(Context context,String packageId)
    {
        // Returns [packageId] when that package is programmer-exposed. Otherwise it returns the
        // result of the first of its own prerequisites that yields a non-empty list. A null or
        // empty id, an unknown package, or an exception gives an empty list or what was gathered
        // so far.
        ArrayList<String> res = new ArrayList<String>();
        
        if ((packageId != null) && (!packageId.isEmpty()))
        {
            try
            {
                IPLMDictionary dico = new IPLMDictionary(); 
                //Get the prerequisite package directly to check exposure
                IPLMDictionaryPackageItf prereqPack = dico.getPackage(context, packageId);
                if (prereqPack != null)
                {
                    //If public and visible
                    IPLMDictionaryCustomerExposition exposure = IPLMDictionaryCustomerExposition.UNDEFINED;
                    exposure = prereqPack.getCustomerExposition(context);
                    // The exposure test is the same as in find, so this method and find agree on
                    // which packages count as public.
                    if (exposure == IPLMDictionaryCustomerExposition.PROGRAMMER || exposure == IPLMDictionaryCustomerExposition.PROGRAMMERONLY)
                    {
                        res.add(packageId);
                    }
                    else
                    {
                        //If not => go through its own prerequisites
                        ArrayList<String> firstPublicPacksTmp = new ArrayList<String>();
                        firstPublicPacksTmp.addAll(prereqPack.getPrerequisites(context));
                        //Stop at the first prerequisite giving public packages
                        Iterator<String> it = firstPublicPacksTmp.iterator();
                        // Example: hidden X has prerequisites [Y, Z]. If Y is public, the result
                        // is [Y] and Z is never examined. If Y is hidden with no public packages
                        // below it, Z is tried next.
                        while (it.hasNext())
                        {
                            List<String> subPublicPacks = getFirstPublicPrerequisites(context,it.next());
                            // Only the first successful branch is kept, so public packages
                            // reachable only through later prerequisites are not included.
                            if (subPublicPacks.size()>0)
                            {
                                res.addAll(subPublicPacks);
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
        
        return res;
    }
    /**
     * Queries the list of IPLMDictionaryPublicClassItf of current package
     * @param context
     * @return the IPLMDictionaryPublicClassItf list of the package
     * @throws MatrixException
     */
    public List<IPLMDictionaryPublicClassItf>  getClasses(Context context) throws MatrixException
    {    
        // New wrappers are built on each call, in the order of the package's class list.
        List<IPLMDictionaryPublicClassItf> Classes = new ArrayList<IPLMDictionaryPublicClassItf>();
            List<IPLMDictionaryClassItf> classes = this._dicoPackage.getClasses(context);
            Iterator<IPLMDictionaryClassItf> it = classes.iterator();
            while(it.hasNext()){
                Classes.add(new IPLMDictionaryPublicClassImpl(it.next()));
            }
        return Classes;
    }
    /**
     * Queries the list of IPLMDictionaryClassesinternal name of package
     * @param context
     * @return the list class names of the package
     * @throws MatrixException
     */
    public List<String> getClassNames(Context context) throws MatrixException
    {
        // Returned as a new ArrayList, so changes made by the caller do not reach the list from
        // the wrapped package.
        return new ArrayList<String>(this._dicoPackage.getClassNames(context));
    }
    /**
     * Queries the list of IPLMDictionaryPublicInterfaceItf of current package
     * @param context
     * @return the IPLMDictionaryPublicInterfaceItf list of the package
     * @throws MatrixException
     */
    public List<IPLMDictionaryPublicInterfaceItf> getInterfaces(Context context) throws MatrixException
    {
        // New wrappers are built on each call, in the order of the package's interface list.
        List<IPLMDictionaryPublicInterfaceItf> Interfaces = new ArrayList<IPLMDictionaryPublicInterfaceItf>();
            List<IPLMDictionaryInterfaceItf> interfaces = this._dicoPackage.getInterfaces(context);
            Iterator<IPLMDictionaryInterfaceItf> it = interfaces.iterator();
            while(it.hasNext()){
                Interfaces.add(new IPLMDictionaryPublicInterfaceImpl(it.next()));
            }
        return Interfaces;
    }
    /**
     * Queries the list of IPLMDictionaryInterfaces internal names of current package
     * @param context
     * @return the IPLMDictionaryInterfaces list of the package
     * @throws MatrixException
     */
    public List<String> getInterfaceNames(Context context) throws MatrixException
    {
        // Returned as a new list, so the caller's changes stay local.
        return new ArrayList<String>(this._dicoPackage.getInterfaceNames(context));
    }
    /**
     * Queries the list of IPLMDictionaryRelationClass of current package
     * @param context
     * @return the IPLMDictionaryRelationClass list of the package
     * @throws MatrixException
     */
    public List<IPLMDictionaryPublicRelationClassItf>  getRelationClasses(Context context) throws MatrixException
    {
        // New relation class wrappers are built on each call.
        List<IPLMDictionaryPublicRelationClassItf> Classes = new ArrayList<IPLMDictionaryPublicRelationClassItf>();
            List<IPLMDictionaryRelationClassItf> classes = this._dicoPackage.getRelationClasses(context);
            Iterator<IPLMDictionaryRelationClassItf> it = classes.iterator();
            while(it.hasNext()){
                Classes.add(new IPLMDictionaryPublicRelationClassImpl(it.next()));
            }
        return Classes;
    }
    /**
     * Queries the list of IPLMDictionaryRelationClass internal names of current package
     * @param context
     * @return the list of relation class names of the package
     * @throws MatrixException
     */
    public List<String> getRelationClassNames(Context context) throws MatrixException
    {
        // Returned as a new list, so the caller's changes stay local.
        return new ArrayList<String>(this._dicoPackage.getRelationClassNames(context));
    }
    /**
     * Queries the list of UniqueKeys of current package in modeler context
     * @param context
     * @return the list of UniqueKeys of the package
     * @throws MatrixException
     */
    public List<IPLMDictionaryPublicUniqueKeyItf> getUniqueKeys(Context context) throws MatrixException
    {
        // New unique key wrappers are built on each call.
        List<IPLMDictionaryPublicUniqueKeyItf> UniqueKeys = new ArrayList<IPLMDictionaryPublicUniqueKeyItf>();
        List<IPLMDictionaryUniqueKeyItf> uniqueKeys = this._dicoPackage.getUniqueKeys(context);
        Iterator<IPLMDictionaryUniqueKeyItf> it = uniqueKeys.iterator();
        while(it.hasNext()){
            UniqueKeys.add(new IPLMDictionaryPublicUniqueKeyImpl(it.next()));
        }
        return UniqueKeys;
    }
    /**
     * Queries the list of IPLMDictionaryDimension of current package in modeler context
     * @param context
     * @return the list of Dimension of the package
     * @throws MatrixException
     */
    public List<IPLMDictionaryPublicDimensionItf> getDimensions(Context context) throws MatrixException
    {
        // New dimension wrappers are built on each call.
        List<IPLMDictionaryPublicDimensionItf> Dimensions = new ArrayList<IPLMDictionaryPublicDimensionItf>();
        List<IPLMDictionaryDimensionItf> dicoDimensions = this._dicoPackage.getDimensions(context);
        Iterator<IPLMDictionaryDimensionItf> it = dicoDimensions.iterator();
        while(it.hasNext()){
            Dimensions.add(new IPLMDictionaryPublicDimensionImpl(it.next()));
        }
        return Dimensions;
    }
    /**
     * Returns label of the package in User language
     * @param context the application context
     * @return the package label in User language
     */
    public String getNLSValue(Context context) throws MatrixException {
        // Because hasLanguage is false, the empty language is ignored and the language is taken
        // from the context.
        return this.getNLSValue(context, "", false);
    }
    /**
     * Returns label of the package in specified language
     * @param context the application context
     * @param language explicit language
     * @param hasLanguage true is explicit language is considered
     * @return the package label in specified language
     */
    public String getNLSValue(Context context, String language, boolean hasLanguage) throws MatrixException {
        // The lookup order is: the package name, then a second key, then the raw package name. The
        // second key is the name after the last slash for "VPLMpac/" names, and otherwise depends
        // on the name mapping mode.
        String label = "";
        
        String packName = this._dicoPackage.getName();
        // A label equal to this key string is treated as "no translation found" and triggers the
        // second lookup. getName() returns the same value as packName.
        String isLike = "emxFramework.Package." + getName();
        
        if (hasLanguage)
            label = EnoviaResourceBundle.getAdminI18NString(context, "Package", packName, language);
        else
            label = EnoviaResourceBundle.getAdminI18NString(context, "Package", packName,IPLMDicoUtils.getLanguageFromContext(context));
        
        // The first check needs an exact match with the expected key. The check after the retry
        // only tests the "emxFramework.Package." prefix.
        if (label.equals(isLike)) {
            
            // Names that already carry the "VPLMpac/" prefix are retried without it.
            if (packName.startsWith("VPLMpac/"))
            {
                String labelKey = packName.substring(packName.lastIndexOf("/")+1); // VPLMpac/VPLMInteg -> VPLMInteg
                if (hasLanguage)
                    label = EnoviaResourceBundle.getAdminI18NString(context, "Package", labelKey,language);
                else
                    label = EnoviaResourceBundle.getAdminI18NString(context, "Package", labelKey,IPLMDicoUtils.getLanguageFromContext(context));
                    
            }
            else
            {
                // Names without the prefix are retried with a key chosen by the dictionary's name
                // mapping mode.
                IPLMDictionary dico = new IPLMDictionary();
                if (dico.isNoNameMappingMode())
                {
                    //No name mapping => key same as package name
                    if (hasLanguage)
                        label = EnoviaResourceBundle.getAdminI18NString(context, "Package", packName,language);
                    else
                        label = EnoviaResourceBundle.getAdminI18NString(context, "Package", packName,IPLMDicoUtils.getLanguageFromContext(context));
                }
                else
                {
                    //Name mapping => key is the package name prefixed by VPLMpac/
                    if (hasLanguage)
                        label = EnoviaResourceBundle.getAdminI18NString(context, "Package", "VPLMpac/" + packName,language);
                    else
                        label = EnoviaResourceBundle.getAdminI18NString(context, "Package", "VPLMpac/" + packName,IPLMDicoUtils.getLanguageFromContext(context));
                }
            }
            // When the retry also yields a key-like string, the raw internal name is used, so the
            // method never returns a bundle key.
            if (label.startsWith("emxFramework.Package."))
            {
                //No translation found for any key => the package name
                label = packName;
            }
        }
        return label;
    }
    
}
