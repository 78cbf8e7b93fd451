/*
 * Wraps one database business type as a dictionary class and answers questions about its
 * attributes, properties, volatiles, package, parent chain and children. Answers come from the
 * wrapped BusinessType through ADK calls, from the attribute helper and property helper built in
 * the constructor, or from MQL "print type" commands issued here. Many lookups climb the hierarchy
 * through getParent, which opens the first listed parent and wraps it in a new instance on every
 * call, so each level of a walk costs one database open. The only shared state is a static
 * synchronized map that caches each type's core type per tenant and type name. Every instance
 * created here for a parent or child gets the same dictionary and tracer as its creator.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionary.core.implementation.IPLMDictionaryCoreInterfaceImpl;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryPolicy;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVault;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryTracerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.Vault;
import matrix.util.MatrixException;

/**
 * The three isIPLMDictionary* methods report this wrapper as a class, not as an interface or a
 * relation class.
 */
public class IPLMDictionaryBusinessType extends IPLMDictionaryM1Entity implements IPLMDictionaryClassItf {

    /**
     * Tracer that receives level-5 diagnostic messages; the constructor calls it before anything
     * else, so it must not be null.
     */
    private IPLMDictionaryTracerItf _tracer;
    private BusinessType _businessType;
    /**
     * Attribute helper built from the wrapped type; it serves the local, inherited and volatile
     * attribute lookups below.
     */
    private IPLMDictionaryM1Attributes _m1Attributes;
    /**
     * Property helper that every property read in this class goes through, either directly or via
     * getPropertyValue.
     */
    private IPLMDictionaryM1Properties _m1Properties;
    /**
     * Owning dictionary, handed on to every parent, child and package wrapper created here and
     * used to resolve path types and volatile interfaces.
     */
    private IPLMDictionaryM1Dictionary _dico;

    /**
     * Holder for the process-wide core type cache; synchronizedMap makes each single get and put
     * atomic across threads.
     */
    private static class caches {
        /**
         * Keys are the tenant name, an underscore and the type name, for example tenant "T1" and
         * type "Part" give "T1_Part"; values are the resolved core type. The shown code never
         * removes an entry.
         */
        private volatile Map<String, IPLMDictionaryAccessUtil.IPLMDictionaryCoreType> _dejaVuClassCT = Collections
                .synchronizedMap(new HashMap<String, IPLMDictionaryAccessUtil.IPLMDictionaryCoreType>());
    }


    /**
     * One static holder, so every instance of this class in the JVM reads and fills the same
     * cache.
     */
    private static volatile caches _caches = new caches();

    /**
     * Default constructor
     * 
     * @param dictionary
     *            owning dictionary
     * @param bustype
     *            Business Type
     * @param tracer
     *            tracer
     * @param mqlCmdCache
     *            mql command used to read properties
     * @throws MatrixException
     */

    public IPLMDictionaryBusinessType(IPLMDictionaryM1Dictionary dictionary, BusinessType bustype, IPLMDictionaryTracerItf tracer,
            IPLMDictionaryMqlCommandItf mqlCmdCache) throws MatrixException {
        super();
        _tracer = tracer;
        // The trace runs before any field is assigned, so a null tracer fails here with a
        // NullPointerException.
        _tracer.trace(5, "BusinessType is found in Database");
        _dico = dictionary;
        _businessType = bustype;
        // Both helpers are built eagerly. getParent, getSubTypes and getSubClasses create
        // instances with a null mqlCmdCache.
        _m1Attributes = new IPLMDictionaryM1Attributes(_businessType);
        _m1Properties = new IPLMDictionaryM1Properties(_businessType, mqlCmdCache);
    }

    /**
     * Returns the core type this type derives from, cached per tenant.
     */

    public IPLMDictionaryAccessUtil.IPLMDictionaryCoreType getCoreType(Context ctx) throws MatrixException {
        // The context is required because both the tenant name and the parent walk depend on it.
        IPLMDictionaryHelper.checkNotNull(ctx);
        String typeKey = getName();
        String tenantName = ctx.getTenant();
        String cacheKey = tenantName + "_" + typeKey;
        // A cache hit returns at once without touching the database, including for the CBPType
        // fallback stored at the end.
        IPLMDictionaryAccessUtil.IPLMDictionaryCoreType res = _caches._dejaVuClassCT.get(cacheKey);
        if (res != null)
            return res;
        // The walk starts with this type itself, so a type that is itself a core root resolves
        // without any getParent call.
        IPLMDictionaryBusinessType lTypeDef = this;
        // parent being f(tenant) we cannot compute this CT without getting
        // context
        while (null != lTypeDef) {
            String currentTypeName = lTypeDef.getName();
            // Each root is matched by its plain name or its "VPLMtyp/"-prefixed name. Example:
            // chain Part then VPLMtyp/PLMCoreReference fails all four tests for Part, takes one
            // getParent call, then matches here and caches PLMCoreReference under "T1_Part".
            if ("VPLMtyp/PLMCoreReference".equals(currentTypeName) || "PLMCoreReference".equals(currentTypeName)) {

                _caches._dejaVuClassCT.put(cacheKey, IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreReference);
                return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreReference;
            }
            if ("VPLMtyp/PLMConnection".equals(currentTypeName) || "PLMConnection".equals(currentTypeName)) {
                _caches._dejaVuClassCT.put(cacheKey, IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMConnection);
                return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMConnection;
            }
            if ("VPLMtyp/PLMPort".equals(currentTypeName) || "PLMPort".equals(currentTypeName)) {
                _caches._dejaVuClassCT.put(cacheKey, IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMPort);
                return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMPort;
            }
            if ("VPLMtyp/PLMCoreRepReference".equals(currentTypeName) || "PLMCoreRepReference".equals(currentTypeName)) {

                _caches._dejaVuClassCT.put(cacheKey, IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreRepReference);

                return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreRepReference;
            }

            // getParent returns null once a type has no parents, which ends the loop.
            lTypeDef = lTypeDef.getParent(ctx);
        }
        // No ancestor matched any of the four roots, so the type is classed as CBPType and cached
        // under the same key.
        _caches._dejaVuClassCT.put(cacheKey,IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.CBPType);
        return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.CBPType;
    }

    /**
     * hasContextKeyAttribute is not implemented and always returns false.
     */
    public boolean hasContextKeyAttribute(Context ctx) throws MatrixException {
        // Only validates the context and traces; no attribute is ever reported as a context key.
        IPLMDictionaryHelper.checkNotNull(ctx);
        _tracer.trace(5, "hasContextKeyAttribute : Not Implemented");
        return false;
    }

    /**
     * getContextKeyAttribute is not implemented and always returns null.
     */
    public IPLMDictionaryAttributeItf getContextKeyAttribute(Context ctx) throws MatrixException {
        // Same as hasContextKeyAttribute: validates, traces and returns null, so callers must
        // handle null.
        IPLMDictionaryHelper.checkNotNull(ctx);
        _tracer.trace(5, "getContextKeyAttribute : Not Implemented");
        return null;
    }

    /**
     * getSubTypes return the Type childrens. If full is true, the type recurse in search the children.
     */
    public List<IPLMDictionaryEntityItf> getSubTypes(final Context ctx, boolean full) throws MatrixException {
        IPLMDictionaryHelper.checkNotNull(ctx);
        List<IPLMDictionaryEntityItf> subs = new ArrayList<IPLMDictionaryEntityItf>();
        _tracer.trace(5, "getSubTypes() : Using ADK call");
        // ne filtre pas les champs vault
        for (Iterator iter = _businessType.getChildren(ctx).iterator(); iter.hasNext();) {
            BusinessType child = (BusinessType) iter.next();
            subs.add(new IPLMDictionaryBusinessType(_dico, child, _tracer, null));
        }
        // Descendants go into a separate list that is appended after the direct children. Example:
        // A has children B and C, and B has child D; A.getSubTypes(ctx, true) gives B, C, D.
        List<IPLMDictionaryEntityItf> add = new ArrayList<IPLMDictionaryEntityItf>();
        // With full false only the direct children are returned.
        if (full) {
            for (IPLMDictionaryEntityItf iter : subs) {
                add.addAll(iter.getSubTypes(ctx, true));
            }
        }
        subs.addAll(add);
        return subs;
    }

    /**
     * getCustomerExposition return the Customer Exposition.
     */
    public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context ctx) throws MatrixException {
        IPLMDictionaryHelper.checkNotNull(ctx);
        _tracer.trace(5, "getCustomerExposition() : Using mql command and read Property");
        // Exact, case-sensitive matches only: "Programmer", "ProgrammerOnly" and "None" map to
        // their values, and any other non-null value falls through to NONE.
        String mProp = getPropertyValue(ctx, "CustomerExposition");
        if (mProp != null) {
            if (mProp.equals("Programmer"))
                return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
            if (mProp.equals("ProgrammerOnly"))
                return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY;
            if (mProp.equals("None"))
                return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.NONE;
        } else {
            // With no property set, the answer depends on the type's package: a custo package
            // gives PROGRAMMER, anything else NONE.
            if (this.isCusto(ctx))
                return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
        }

        return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.NONE;
    }

    /**
     * getPackageName return the Package into which this class is created.
     */
    public String getPackageName(Context ctx) throws MatrixException {
        IPLMDictionaryHelper.checkNotNull(ctx);
        String name = this.getName();
        _tracer.trace(5, "getPackageName() for " + name + ": Using mql command ");
        // Builds "print type 'NAME' select package dump;" and returns the command's raw output as
        // the package name.
        IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
        mql.append("print type '").append(name);
        mql.append("' select package dump;");
        return mql.mql(ctx);
    }

    /**
     * isCusto is custom package
     */
    public boolean isCusto(Context ctx) throws MatrixException {
        // A null or empty package name gives false without creating a package wrapper; otherwise
        // the package's own isCusto decides.
        String packageName = this.getPackageName(ctx);
        if (packageName != null && packageName.length() > 0) {
            IPLMDictionaryM1Package iplmdmp = new IPLMDictionaryM1Package(_dico, packageName, new IPLMDictionaryMqlCommand());
            if (iplmdmp != null)
                return iplmdmp.isCusto(ctx);
        }
        return false;
    }

    /**
     * isAbstract return true if this class is declared as abstract.
     */
    public boolean isAbstract(Context ctx) throws MatrixException {
        IPLMDictionaryHelper.checkNotNull(ctx);
        // Delegates straight to the ADK type definition.
        return _businessType.isAbstract(ctx);
    }

    /**
     * getParent return the direct parent type.
     */
    public IPLMDictionaryBusinessType getParent(Context ctx) throws MatrixException {
        IPLMDictionaryHelper.checkNotNull(ctx);
        _tracer.trace(5, "getParent() : Using ADK and get the first Element of result");
        // getParents yields names; only the first is used, so a type with several parents is
        // always followed through the first one.
        List parents = _businessType.getParents(ctx);
        if (parents.isEmpty())
            return null;
        String nameParent = (String) parents.iterator().next();
        // The parent is opened by name with a Vault built from an empty name, then wrapped in a
        // new instance with a null MQL command.
        Vault vault = new Vault("");
        BusinessType p = new BusinessType(nameParent, vault);
        p.open(ctx, true);
        return new IPLMDictionaryBusinessType(_dico, p, _tracer, null);
    }

    /**
     * getattributes return the Attributes.
     */
    public List<IPLMDictionaryAttributeItf> getAttributes(Context ctx, boolean inherited) throws MatrixException {
        // Both the context and the flag are checked before anything is read.
        IPLMDictionaryHelper.checkNotNull(ctx, inherited);
        _tracer.trace(5, "getAttributes() : Using mql command and build Attribute");
        List<IPLMDictionaryAttributeItf> whole = new ArrayList<IPLMDictionaryAttributeItf>();

        // Basic attributes are added when inherited is true or when this type has no parent.
        // Example: a root type with inherited false gets basics plus local attributes; a non-root
        // type with inherited false gets only its local ones.
        if (inherited || (null == getParent(ctx))) {
            // add basics attributes
            whole.addAll(IPLMDictionaryStaticMOne._BTbasics.values());
        }

        // The non-inherited case ends here so the inherited list is never mixed in.
        if (!inherited) {
            whole.addAll(_m1Attributes.getAttributes(ctx));
            return whole;
        }

        whole.addAll(_m1Attributes.getInheritedAttributes(ctx));
        return whole;
    }

    /**
     * getattribute return the Attribute.
     */
    public IPLMDictionaryAttributeItf getAttribute(Context ctx, String att) throws MatrixException {
        IPLMDictionaryHelper.checkNotNull(ctx, att);
        _tracer.trace(5, "getAttribute() : Using getAttributes and find the attribute");
        // The helper is asked first; only when it returns null is the basic attribute table
        // searched by the same name, and null comes back if neither knows it.
        IPLMDictionaryAttributeItf result = _m1Attributes.getAttribute(ctx, att);
        if (null == result) {
            if (IPLMDictionaryStaticMOne._BTbasics.containsKey(att)) {
                return IPLMDictionaryStaticMOne._BTbasics.get(att);
            }
        }
        return result;
    }

    /**
     * getPropertyValue returns the value of a property of this type.
     */
    public String getPropertyValue(Context ctx, String prop) throws MatrixException {
        _tracer.trace(5, "getPropertyValue() : Using mql command ");
        // Every property read in this class ends here.
        return _m1Properties.getPropertyValue(ctx, prop);
    }

    /**
     * getProperties returns all properties of this type.
     */
    public List<IPLMDictionaryProperty> getProperties(Context ctx) throws MatrixException {
        _tracer.trace(5, "getProperties() : Using mql command ");
        return _m1Properties.getProperties(ctx);
    }

    /**
     * getVault return the Vault.
     */
    public IPLMDictionaryVault getVault(Context ctx) throws MatrixException {
        _tracer.trace(5, "getVault() : Using mql ADK ");
        // Wraps the ADK vault of the type; no context is used.
        return new IPLMDictionaryVault(_businessType.getVault(), null);
    }

    /**
     * getPolicies is not implemented and returns null.
     */
    public List<IPLMDictionaryPolicy> getPolicies(Context ctx) throws MatrixException {
        _tracer.trace(5, "getPolicies() : Not Implemented ");
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    /**
     * Get Owner silent name (OOTB value is hard coded)
     * 
     * @return Owner silent name
     */
    public String getOwnerAttributeName() {
        // This and the following attribute-name getters return fixed strings; they are the same
        // for every instance and read nothing from the database.
        return "owner";
    }

    /**
     * Get Organization silent name (OOTB value is hard coded)
     * 
     * @return Organization silent name
     */
    public String getOrganizationAttributeName() {
        return "organization";
    }

    /**
     * Get Project silent name (OOTB value is hard coded)
     * 
     * @return Project silent name
     */
    public String getProjectAttributeName() {
        return "project";
    }

    /**
     * Get Revision silent name (OOTB value is hard coded)
     * 
     * @return Revision silent name
     */
    public String getRevisionAttributeName() {
        return "revision";
    }

    /**
     * Get Maturity(state) silent name (OOTB value is hard coded)
     * 
     * @return Maturity(state) silent name
     */
    public String getMaturityAttributeName() {
        // Maturity maps to "current", the state name of a business object.
        return "current";
    }

    /**
     * Get CreateDate silent name (OOTB value is hard coded)
     * 
     * @return CreateDate silent name
     */
    public String getCreateDateAttributeName() {
        // Creation date maps to "originated".
        return "originated";
    }

    /**
     * Get ModificationDate silent name (OOTB value is hard coded)
     * 
     * @return ModificationDate silent name
     */
    public String getModificationAttributeName() {
        return "modified";
    }

    /**
     * Get Reserved silent name (OOTB value is hard coded)
     * 
     * @return Reserved silent name
     */
    public String getReservedAttributeName() {
        return "reserved";
    }

    /**
     * Get ReservedBy silent name (OOTB value is hard coded)
     * 
     * @return ReservedBy silent name
     */
    public String getReservedByAttributeName() {
        return "reservedby";
    }

    /**
     * getPackage is not implemented.
     * 
     * @return always null
     */
    protected String getPackage() {
        // Always null; no package lookup happens here, unlike getPackageName.
        _tracer.trace(5, "getPackage() : Not Implemented ");
        return null;
    }


    /**
     * Get the XML Exposition Property Value of this type.
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @return the XML Exposition
     * @exception MatrixException
     *                if the operation fails
     */
    public String getXMLExposition(Context context) throws MatrixException {
        _tracer.trace(5, "getXMLExposition() : Using mql command and read Property");
        // Returns the raw value of the "3DXMLExposed" property as the helper gives it.
        return this.getPropertyValue(context, "3DXMLExposed");
    }

    /**
     * Get the Instance name
     * 
     * @param context
     *            the eMatrix <code>Context</code> object
     * @return the the Instance name
     * @exception MatrixException
     *                if the operation fails
     */
    public String getInstName(Context context) throws MatrixException {
        _tracer.trace(5, "getInstName() : Using mql command and read Property");
        // Returns the "CreateInstName" property unsplit; getInstNames below splits the same value.
        return this.getPropertyValue(context, "CreateInstName");
    }

    /**
     * Returns each semicolon-separated part of "CreateInstName" as its own entry.
     */
    public ArrayList<String> getInstNames(Context context) throws MatrixException {
        ArrayList<String> values = new ArrayList<>();
        _tracer.trace(5, "getInstNames() : Using mql command and read Property");
        String names = this.getPropertyValue(context, "CreateInstName");
        // A null or empty value gives an empty list, never null.
        if ((names != null) && (!names.isEmpty())) {
            // String.split drops trailing empty parts but keeps leading ones: "A;B;" gives [A, B]
            // while ";A" gives ["", A].
            String[] splitNames = names.split(";");

            for (int i = 0; i < splitNames.length; i++) {
                values.add(splitNames[i]);
            }
        }
        return values;
    }


    /**
     * getVolatileAttributes return the volatile attributes attached to this class.
     */
    public List<IPLMDictionaryVolatileItf> getVolatiles(Context ctx) throws MatrixException {
        // Collects volatiles held by the attribute helper, then those of the volatile interface
        // found for this type name with kind "Type", read without inheritance.
        List<IPLMDictionaryVolatileItf> volats = new ArrayList<IPLMDictionaryVolatileItf>();
        volats.addAll(_m1Attributes.getVolatiles(ctx));
        // When no such interface exists, only the helper's volatiles are returned.
        IPLMDictionaryInterfaceItf itf = this.getVolatileItf(_dico, ctx, getName(), "Type");
        if (itf != null)
            volats.addAll(itf.getVolatiles(ctx, false));
        return volats;
    }

    /**
     * getVolatileAttributes return the volatile attributes attached to this class.
     */
    @Override
    public List<IPLMDictionaryVolatileItf> getVolatiles(Context ctx, boolean inherited) throws MatrixException {
        // With inherited true, ancestors come first, nearest parent first, followed by this type's
        // own. Example: C under B under A gives B's, then A's, then C's volatiles.
        IPLMDictionaryHelper.checkNotNull(ctx, inherited);
        List<IPLMDictionaryVolatileItf> volats = new ArrayList<IPLMDictionaryVolatileItf>();
        if (inherited) {
            IPLMDictionaryBusinessType parent = getParent(ctx);
            while (parent != null) {
                volats.addAll(parent.getVolatiles(ctx));
                parent = parent.getParent(ctx);
            }
        }
        volats.addAll(getVolatiles(ctx));
        return volats;
    }

    /**
     * returns the volatile attribute attached to this class.
     */
    @Override
    public IPLMDictionaryVolatileItf getVolatile(Context ctx, String volat) throws MatrixException {
        // The helper is searched first; the volatile interface for this type is only consulted
        // when the helper returns null.
        IPLMDictionaryVolatileItf volatt = _m1Attributes.getVolatile(ctx, volat);
        if (volatt == null) {
            // will search t find the value in class.
            IPLMDictionaryInterfaceItf itf = this.getVolatileItf(_dico, ctx, getName(), "Type");
            if (itf != null)
                volatt = itf.getVolatile(ctx, volat);
        }
        return volatt;
    }

    /**
     * getName return the class name.
     */
    public String getName() {
        // The name comes straight from the wrapped type and is what the cache keys, MQL commands
        // and name comparisons use.
        return _businessType.getName();
    }

    /**
     * getCestampAttributeName return the cestamp silent name defined in business object for this entity.
     */
    public String getCestampAttributeName() {
        // Fixed name, the same for every instance.
        return "cestamp";

    }

    /**
     * getUserExitImplName return the corresponding java implementation.
     */
    public String getUserExitImplName(Context ctx, String usrExit) throws MatrixException {
        // Reads the property named by usrExit. Example: a child without the property under a
        // parent set to "MyImpl" returns "MyImpl".
        String imp = getPropertyValue(ctx, usrExit);
        // "None" in any letter case stops the search and returns null, so a subtype can switch off
        // an inherited implementation.
        if (imp != null && imp.equalsIgnoreCase("None"))
            return null;
        IPLMDictionaryBusinessType parent = getParent(ctx);
        // Only a missing value defers to the parent; any other value, including an empty string,
        // is returned as is.
        if (imp == null && parent != null)
            imp = parent.getUserExitImplName(ctx, usrExit);
        return imp;
    }

    /**
     * isKindOfThisType return true if this class is kind of <entity>.
     */
    public boolean isKindOf(Context context, String entity) throws MatrixException {
        // Exact, case-sensitive name comparison; a null entity throws a NullPointerException.
        if (entity.equals(getName()))
            return true;
        IPLMDictionaryClassItf parent = getParent(context);
        if (parent == null)
            return false;
        // Recurses up the chain one parent at a time until a name matches or the root is reached.
        return parent.isKindOf(context, entity);

    }

    @Override
    public boolean isExtensible(Context context) throws MatrixException {
        // "Yes" or "TRUE" gives true, and any other non-empty value gives false without consulting
        // parents.
        String extensible = this.getPropertyValue(context, "CustomerExtensible");
        if (null != extensible && !extensible.isEmpty()) {
            if (extensible.equals("Yes") || extensible.equals("TRUE")) {
                return true;
            } else {
                return false;
            }
        } else {
            // Null or empty values defer to the nearest ancestor that has one; a root without a
            // value gives false.
            IPLMDictionaryBusinessType parent = this.getParent(context);
            if (null != parent) {
                return parent.isExtensible(context);
            }
        }
        return false;
    }

    public boolean isIPLMDictionaryClass() {
        return true;
    }

    public boolean isIPLMDictionaryInterface() {
        return false;
    }

    public boolean isIPLMDictionaryRelationClass() {
        return false;
    }

    public boolean isSpecializable(Context context) throws MatrixException {
        // Checks only this type's own property; unlike isExtensible it never consults parents.
        String value = this.getPropertyValue(context, "Specializable");
        if (value != null) {
            if (value.equals("TRUE") || value.equals("Yes")) {
                return true;
            }
        }
        return false;
    }

    public boolean isSpecializableOrExtensible(Context context) throws MatrixException {
        Boolean extensible = false;

        // True as soon as either "Specializable" or "CustomerExtensible" holds "TRUE" or "Yes"
        // among the properties the helper returns; the loop stops at the first match.
        List<IPLMDictionaryProperty> properties = this.getProperties(context);
        String propertyName = "";
        String propertyValue = "";
        for (IPLMDictionaryProperty property : properties) {
            propertyName = property.getPropertyName();
            propertyValue = property.getPropertyValue();
            if ((propertyName.equals("Specializable") || propertyName.equals("CustomerExtensible")))
                if (propertyValue.equals("TRUE") || propertyValue.equals("Yes")) {
                    extensible = true;
                    break;
                }
        }

        return extensible;
    }

    /**
     * supportsCustomEvent : return true if the class or one of its parents declares the given custom event.
     */
    public boolean supportsCustomEvent(Context ctx, String event) throws MatrixException {
        // The event name is first converted into the property name that declares it.
        String converted = IPLMDictionaryStaticMOne.convertMethodToProperty(event);
        String xProp = getPropertyValue(ctx, converted);
        if (xProp != null) {
            // "None" returns false at once and hides any declaration on a parent.
            if (xProp.compareTo("None") == 0)
                return false;
            // A non-empty value returns true, while an empty or missing value defers to the
            // parent.
            if (xProp.length() > 0)
                return true;
        }
        IPLMDictionaryBusinessType parent = getParent(ctx);
        if (parent == null)
            return false;
        // Recurses until some ancestor decides or the root is passed, which gives false.
        return parent.supportsCustomEvent(ctx, event);
    }

    /**
     * getSubClasses return the direct child type.
     */
    public List<IPLMDictionaryClassItf> getSubClasses(Context ctx, boolean recurse) throws MatrixException {
        List<IPLMDictionaryClassItf> subs = new ArrayList<IPLMDictionaryClassItf>();
        // Unlike getSubTypes, this passes the wrapped type's vault name to getChildren.
        for (Iterator iter = _businessType.getChildren(ctx, _businessType.getVault().getName()).iterator(); iter.hasNext();) {
            BusinessType child = (BusinessType) iter.next();
            subs.add(new IPLMDictionaryBusinessType(_dico, child, _tracer, null));
        }
        // Recursive results are appended after the direct children, in the same order as
        // getSubTypes.
        List<IPLMDictionaryClassItf> add = new ArrayList<IPLMDictionaryClassItf>();
        if (recurse) {
            for (IPLMDictionaryClassItf iter : subs) {
                add.addAll(iter.getSubClasses(ctx, true));
            }
        }
        subs.addAll(add);
        return subs;
    }

    @Override
    public String getDisciplineTypeName(String value) throws MatrixException {
        // The argument is ignored; the type's own name is always returned.
        return getName();
    }

    @Override
    public boolean fromFileDico() {
        // Always false for this wrapper.
        return false;
    }

    @Override
    public boolean isExtensibleDeclared(Context context) throws MatrixException {
        // Looks only at this type's own property: null, empty or any value other than "Yes" or
        // "TRUE" gives false, with no parent lookup.
        String extensible = this.getPropertyValue(context, "CustomerExtensible");
        if (extensible == null) {
            return false;
        }
        if (extensible.equals("Yes") || extensible.equals("TRUE"))
            return true;

        return false;
    }

    @Override
    public boolean isOOTB(Context context) throws MatrixException {
        // True only when the package found through getPackageProtected has package type Top; no
        // package gives false.
        boolean result = false;
        String packageName = getPackageName(context);
        IPLMDictionaryM1Package iplmdmp = getPackageProtected(_dico, context, packageName);
        if (iplmdmp != null) {
            if (iplmdmp.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Top) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean isSpecialization(Context context) throws MatrixException {
        // Needs this type's package to be a Specialization package and some ancestor, not this
        // type itself, to be OOTB.
        boolean result = false;
        String packageName = getPackageName(context);
        IPLMDictionaryM1Package iplmdmp = getPackageProtected(_dico, context, packageName);
        if (iplmdmp != null) {
            if (iplmdmp.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization) {
                IPLMDictionaryClassItf parent = getParent(context);
                // Climbs the chain and stops at the first OOTB ancestor; reaching the root without
                // one gives false.
                while (parent != null) {
                    if (((IPLMDictionaryClassItf) parent).isOOTB(context))
                        return true;
                    parent = (IPLMDictionaryClassItf) parent.getParent(context);
                }
            }
        }
        return result;
    }

    @Override
    public boolean isV2Type(Context context) throws MatrixException {
        // result becomes true for a custo package that is neither a specialization nor a
        // deployment package, and otherwise follows whether the package type is Custo.
        boolean result = false;
        int nbChild = 0;
        String packageName = getPackageName(context);
        IPLMDictionaryM1Package iplmdmp = getPackageProtected(_dico, context, packageName);
        if (iplmdmp != null) {
            if (iplmdmp.isCusto(context) && !iplmdmp.isSpecializationPackage(context) && !iplmdmp.isDeploymentPackage(context)) {
                result = true;
            } else {
                result = (iplmdmp.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Custo) ? true : false;
            }
        } else {
            // A type whose package cannot be found leaves result false, so the method returns
            // true.
            _tracer.trace(5, "isV2Type() : Warning, no package found for type " + getName());
            result = false;
        }
        // The method returns the negation of result. Example: a package of type Top that is not
        // custo gives result false, so the method returns true.
        return !result;
    }

    @Override
    public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context ctx, boolean inherited) throws MatrixException {
        // Delegates to the inherited lookup with this type's name, the kind "type" and the tracer;
        // the caller receives that list, null included.
        List<IPLMDictionaryInterfaceItf> res = super.getExtendingInterfaces(_dico, ctx, getName(), "type", inherited, _tracer);
        List<IPLMDictionaryCoreInterfaceItf> neRes = new ArrayList<IPLMDictionaryCoreInterfaceItf>();
        if (res != null) {
            for (int i = 0, sz = res.size(); i < sz; i++) {
                neRes.add(new IPLMDictionaryCoreInterfaceImpl(res.get(i)));
            }
        }
        return res;
    }

    public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean inherited, boolean withParent,
            boolean withDependance) throws MatrixException {
        // Same delegation as the two-argument version, adding the withParent and withDependance
        // flags.
        List<IPLMDictionaryInterfaceItf> res = super.getExtendingInterfaces(_dico, context, getName(), "type", inherited, _tracer,
                withParent, withDependance);
        List<IPLMDictionaryCoreInterfaceItf> neRes = new ArrayList<IPLMDictionaryCoreInterfaceItf>();
        if (res != null) {
            for (int i = 0, sz = res.size(); i < sz; i++) {
                neRes.add(new IPLMDictionaryCoreInterfaceImpl(res.get(i)));
            }
        }
        return res;
    }

    @Override
    public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean inherited, boolean withParent,
            boolean withDependance, int level) throws MatrixException {
        // Same delegation again, also passing the level.
        List<IPLMDictionaryInterfaceItf> res = super.getExtendingInterfaces(_dico, context, getName(), "type", inherited, _tracer,
                withParent, withDependance, level);
        List<IPLMDictionaryCoreInterfaceItf> neRes = new ArrayList<IPLMDictionaryCoreInterfaceItf>();
        if (res != null) {
            for (int i = 0, sz = res.size(); i < sz; i++) {
                neRes.add(new IPLMDictionaryCoreInterfaceImpl(res.get(i)));
            }
        }
        return res;
    }

    @Override
    public List<IPLMDictionaryPathTypeItf> getPathTypes(Context ctx) throws MatrixException {
        // Each path type name read from the definition is resolved through the dictionary; names
        // the dictionary does not return are dropped.
        List<IPLMDictionaryPathTypeItf> result = new ArrayList<IPLMDictionaryPathTypeItf>();
        IPLMDictionaryPathTypeItf pathTypeProtected = null;

        List<String> listPathTypeStr = getPathTypeNames(ctx);
        for (String pathType : listPathTypeStr) {
            pathTypeProtected = _dico.getPathType(ctx, pathType);
            if (pathTypeProtected != null) {
                result.add(pathTypeProtected);
            }
        }
        return result;
    }

    /**
     * Support method for getPathTypes: reads the path type names from the type definition.
     * 
     * @param ctx
     * @return the path type names
     * @throws MatrixException
     */
    private List<String> getPathTypeNames(Context ctx) throws MatrixException {
        List<String> result = new ArrayList<String>();

        // Prints the whole type definition with "print type 'NAME';" and parses its text.
        IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
        String name = this.getName();
        mql.append("print type '").append(name);
        mql.append("';");

        String resultCommand = mql.mql(ctx);

        // StringTokenizer skips empty lines, so blank lines in the output do not produce tokens.
        StringTokenizer st = new StringTokenizer(resultCommand, "\n");

        String patternToSearch = "pathtype ";
        String pathTypeAsKeyword = "";
        String typeText = "";


        while (st.hasMoreTokens()) {
            typeText = st.nextToken().trim();
            // The first trimmed line starting with "pathtype " supplies a comma-separated list.
            // Example: "pathtype PT1,PT2" gives [PT1, PT2], and parsing stops there.
            if (typeText.startsWith(patternToSearch)) {
                pathTypeAsKeyword = typeText.substring(patternToSearch.length());
                String[] splitPathTypes = pathTypeAsKeyword.split(",");
                for (int i = 0; i < splitPathTypes.length; i++) {
                    result.add(splitPathTypes[i]);
                }
                break;
            }
            // Reaching a line that starts with "property" before any path type line ends the scan
            // with an empty list.
            if (typeText.startsWith("property")) { // properties reached, no path type declared
                break;
            }
        }
        return result;
    }

    @Override
    public boolean isLowObjectCount(Context ctx, boolean inherit) throws MatrixException {
        // The flag reads inversely: inherit false climbs the chain until some type is flagged or
        // the root is passed, while inherit true checks only this type.
        boolean res = isLowObjectCountLocal(ctx, inherit);
        if ((inherit == false) && (res == false)) {
            IPLMDictionaryBusinessType parent = this.getParent(ctx);
            if (parent != null) {
                res = parent.isLowObjectCount(ctx, inherit);
            }
        }
        return res;
    }

    private boolean isLowObjectCountLocal(Context ctx, boolean inherit) throws MatrixException {
        boolean result = false;
        // The inherit argument is not used here; only this type's own flag is printed.
        String name = this.getName();
        IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
        mql.append("print type '").append(name);
        mql.append("' select lowobjectcount dump;");
        String resultCommand = mql.mql(ctx);
        // Only the exact output "TRUE" counts; any other output, or null, gives false.
        if (resultCommand != null && resultCommand.equals("TRUE"))
            result = true;
        return result;
    }

    @Override
    public String getPublicResourceURI(Context ctx) throws MatrixException {
        // Returns an empty string rather than null when the "PublicResourceURI" property is
        // missing.
        String result = "";
        String publicResourceURI = this.getPropertyValue(ctx, "PublicResourceURI");
        if (publicResourceURI != null) {
            result = publicResourceURI;
        }
        return result;
    }

    @Override
    public boolean isMayBeAggregated(Context ctx, boolean inherit) throws MatrixException {
        boolean result = false;
        // This type's own "IPML.ObjectNature" value decides whenever it is set: "MayBeAggregated"
        // gives true, any other value false.
        String valProp = this.getPropertyValue(ctx, "IPML.ObjectNature");
        if (valProp != null) {
            if (valProp.equals("MayBeAggregated")) {
                result = true;
            }
        } else {
            // The parent walk runs only when inherit is false, and stops at the first ancestor
            // that has the property. Example: parent unset and grandparent "MayBeAggregated" gives
            // true.
            if (inherit == false) {
                IPLMDictionaryClassItf parent = this.getParent(ctx);
                while (parent != null && !result) {
                    valProp = parent.getPropertyValue(ctx, "IPML.ObjectNature");
                    if (valProp != null) {
                        if (valProp.equals("MayBeAggregated")) {
                            result = true;
                        }
                        break;
                    }
                    parent = (IPLMDictionaryClassItf) parent.getParent(ctx);
                }
            }
        }
        return result;
    }

    @Override
    public boolean isAggregated(Context ctx, boolean inherit) throws MatrixException {
        boolean result = false;
        // Reads the same property as isMayBeAggregated, so a value of "Aggregated" makes this true
        // and that one false.
        String valProp = this.getPropertyValue(ctx, "IPML.ObjectNature");
        if (valProp != null) {
            if (valProp.equals("Aggregated")) {
                result = true;
            }
        } else {
            // As in isMayBeAggregated, inherit false means the nearest ancestor with a value
            // decides, and inherit true checks only this type.
            if (inherit == false) {
                IPLMDictionaryClassItf parent = this.getParent(ctx);
                while (parent != null && !result) {
                    valProp = parent.getPropertyValue(ctx, "IPML.ObjectNature");
                    if (valProp != null) {
                        if (valProp.equals("Aggregated")) {
                            result = true;
                        }
                        break;
                    }
                    parent = (IPLMDictionaryClassItf) parent.getParent(ctx);
                }
            }
        }
        return result;
    }

}
