/*
 * Wraps a matrix BusinessInterface as a dictionary interface entity. It answers hierarchy,
 * attribute, property and classification questions by calling the BusinessInterface API, the M1
 * attribute and property helpers, or MQL "print interface" commands whose output is split on '|'.
 * Names found in that output are resolved through the shared dictionary _dico into class, relation
 * class, package and parent interface objects. Classification (OOTB, specialization, customer,
 * deployment, V2) comes from the type of the package named by getPackageName, combined with a walk
 * up the first-parent chain through getParent. Within this class, _ExtType is the only field
 * changed after construction.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryPolicy;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryTracer;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVault;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryTracerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.BusinessInterface;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * M1 implementation of IPLMDictionaryInterfaceItf, backed by a BusinessInterface.
 */
public class IPLMDictionaryM1Interface extends IPLMDictionaryM1Entity implements IPLMDictionaryInterfaceItf
{
	/**
	 * Tracer created per instance in the constructor; every call below logs at level 5 through it.
	 */
	private IPLMDictionaryTracerItf	_tracer;
	/**
	 * Underlying database interface; its name is spliced into every MQL command built here.
	 */
	private BusinessInterface	_interface;
	/**
	 * Attribute and volatile lookups are delegated to this helper, which wraps the same
	 * BusinessInterface.
	 */
	private IPLMDictionaryM1Attributes _m1Attributes;
	private IPLMDictionaryM1Properties _m1Properties;
	/**
	 * Dictionary used to resolve parent interfaces, classes, relation classes and packages by
	 * name; it is passed on unchanged to every child interface this class creates.
	 */
	private IPLMDictionaryItf _dico;
	/**
	 * Cached automatic-deployment state read by isAutomaticDeploymentInterface: -1 means not yet
	 * known, 0 means no, 1 means yes, and any other value is reset to 0 on the next query.
	 */
	private int _ExtType = -1;
	
	/**
	 * Delegates with extType -1, so the automatic-deployment flag is read from the
	 * "IPML.Automatic" property on first request.
	 */
	public IPLMDictionaryM1Interface(IPLMDictionaryItf dicoEnt, BusinessInterface iType) throws MatrixException
	{
		this(dicoEnt, iType, -1);
	}

	public IPLMDictionaryM1Interface(IPLMDictionaryItf dicoEnt, BusinessInterface iType, int extType) throws MatrixException
	{
		super();

		_tracer = new IPLMDictionaryTracer();
		_tracer.trace(5, "Extension is found in Database");
		_dico = dicoEnt;
		_interface = iType;
		_m1Attributes = new IPLMDictionaryM1Attributes(_interface);
		// The property helper is built with null as its second argument, so properties are read
		// from the interface alone.
		_m1Properties = new IPLMDictionaryM1Properties(_interface, null);
		// Storing extType lets a caller that already knows the deployment state skip the property
		// read; 0 or 1 is returned directly later.
		_ExtType = extType;
	}

	@Override
	public boolean isAbstract(Context context) throws MatrixException 
	{
		return _interface.isAbstract(context);
	}


	@Override
	public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException
	{
		_tracer.trace(5, "getProperties() : Using mql command ");
		return _m1Properties.getProperties(context);
	}

	/**
	 * Gets the value of a property of this interface, null if it doesn't exist.
	 * 
	 * @param context
	 *            a valid ENOVIA user context
	 * @param name
	 *            name of the property
	 * @return null if the property doesn't exist, its value otherwise.
	 * @exception MatrixException
	 */
	@Override
	public String getPropertyValue(Context context, String name) throws MatrixException
	{
		_tracer.trace(5, "getPropertyValue() : Using mql command ");
		return _m1Properties.getPropertyValue(context, name);
	}

	/**
	 * Maps the "CustomerExposition" property to the enum; the comparison is case-sensitive.
	 */
	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException
	{
		_tracer.trace(5, "getCustomerExposition() : Using mql command and read Property");
		// NONE is the default for a missing property and for any value other than exactly
		// "Programmer" or "ProgrammerOnly", e.g. "programmer" also gives NONE.
		IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition exposition = IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.NONE;
		String exp = getPropertyValue(context, "CustomerExposition");
		if (exp != null) {
			if (exp.equals("Programmer")) {
				exposition = IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
			} else if (exp.equals("ProgrammerOnly")) {
				exposition = IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY;
			}
		}
		return exposition;
	}

	/**
	 * Not Implemented for a BusinessInterface
	 */
	@Override
	public String getInstName(Context context) throws MatrixException
	{
		return null;
	}

	/**
	 * Not Implemented for a BusinessInterface
	 */
	@Override
	public ArrayList<String> getInstNames(Context context) throws MatrixException
	{
		return new ArrayList<String>();
	}


	@Override
	public List<IPLMDictionaryAttributeItf> getAttributes(Context context, boolean withInherited)
			throws MatrixException
	{
		_tracer.trace(5, "getAttributes() : Using mql command");
		// withInherited selects which helper query runs; no merging happens here, so the helper
		// decides what "inherited" includes.
		return (withInherited ? _m1Attributes.getInheritedAttributes(context) : _m1Attributes.getAttributes(context));
	}


	@Override
	public IPLMDictionaryAttributeItf getAttribute(Context context, String attributeName) throws MatrixException
	{
		_tracer.trace(5,
				"getAttribute() : Using getAttributes and find the good attribute");
		return _m1Attributes.getAttribute(context, attributeName);
	}
	
	/**
	 * Only the first parent reported by the database is followed, so the hierarchy is walked as a
	 * single chain even if several parents exist.
	 */
	@Override
	public IPLMDictionaryM1Interface getParent(Context context) throws MatrixException
	{
		_tracer.trace(5, "getParent() : Using ADK and retrieve the first Element");
		String parent = getSuperName(context);
		IPLMDictionaryM1Interface parentType = null;
		// A null super name marks a root interface and yields null; otherwise the dictionary must
		// return an IPLMDictionaryM1Interface for that name, or the cast throws
		// ClassCastException.
		if(parent != null)
				parentType = (IPLMDictionaryM1Interface)_dico.getInterface(context, parent);
		return parentType;
	}

	private String getSuperName(Context context) throws MatrixException{
		StringList superTypes = _interface.getParents(context);
		// An empty parent list is the normal end of the chain for getParent, isKindOf and the
		// ancestor walks below.
		if (superTypes.isEmpty()) return null;
		return (String)superTypes.firstElement();
	}

	/**
	 * Gets the direct sub types of this interface
	 * 
	 * @param context
	 *            a valid ENOVIA user context
	 * @param recursive
	 *            unused, only direct children are returned
	 * @return list of direct subinterfaces
	 * @exception MatrixException
	 */
	@Override
	public List<IPLMDictionaryEntityItf> getSubTypes(Context context, boolean recursive) throws MatrixException
	{
		_tracer.trace(5, "getSubTypes() : Using ADK ");
		List<IPLMDictionaryEntityItf> subTypes = new ArrayList<IPLMDictionaryEntityItf>();
		// Only direct children are wrapped; the recursive flag is never read, so grandchildren are
		// never returned.
		for (Iterator<?> iter = _interface.getChildren(context).iterator(); iter.hasNext();)
		{
			BusinessInterface biType = (BusinessInterface) iter.next();
			// Each child is wrapped with the default extType of -1, so its deployment flag is read
			// on demand.
			subTypes.add(new IPLMDictionaryM1Interface(_dico,  biType));
		}

		return subTypes;
	}


	@Override
	public IPLMDictionaryVault getVault(Context context) throws MatrixException
	{
		_tracer.trace(5, "getVault() : Using ADK ");
		// A new vault wrapper is built on every call, with null as its second argument.
		return new IPLMDictionaryVault(_interface.getVault(),null);
	}

	/**
	 * Gets the class using the interface
	 * 
	 * @param context
	 *            a valid ENOVIA user context
	 * @return list which contains all classes
	 * @exception MatrixException
	 */
	@Override
	public List<IPLMDictionaryClassItf> getTypes(Context context) throws MatrixException
	{
		// Passes true so that an "all" entry expands to the classes of every package.
		_tracer.trace(5, "getTypes() : Using mql command ");
		return getTypes(context, true);
	}

	/**
	 * Gets the class using the interface
	 * @param context
	 *            a valid ENOVIA user context
	 * @param recurvsively
	 *            if true, "all" is expanded to the classes of every package
	 * @return list which contains all classes
	 * @exception MatrixException
	 */
	@Override
	public List<IPLMDictionaryClassItf> getTypes(Context context, boolean recurvsively) throws MatrixException{
		_tracer.trace(5, "getTypes() : Using mql command ");
		List<IPLMDictionaryClassItf> types = new ArrayList<IPLMDictionaryClassItf>();
		IPLMDictionaryMqlCommand mqlc = new IPLMDictionaryMqlCommand();
		// Asks the database which types this interface applies to; the output is a '|' separated
		// list of type names, or the single keyword "all".
		mqlc.append("print interface '").append(_interface.getName()).append("' select type dump '|';"); 

		List<String> names = mqlc.tokenizedMql(context,"|");
		for(String name :names){
			// Each concrete name is resolved as a class through the dictionary, keeping the
			// database order.
			if(!name.equals("all")){
				types.add(_dico.getClass(context, name));
			}else if(recurvsively){
				// The list is cleared before expansion so names seen before "all" are not listed
				// twice; the loop then stops, since every class is already included.
				types.clear();
				for (String packageName : _dico.getAllPackageName(context)){
					for (IPLMDictionaryClassItf classItf : _dico.getPackage(context, packageName).getClasses(context)){
						types.add(classItf);
					}
				}
				break;
			}else{
				// Without recursion, "all" ends the loop but keeps what was collected so far, e.g.
				// tokens ["A", "all", "B"] give [A].
				break;
			}
		}
		return types;
	}


	/**
	 * Gets the relation classes using the interface
	 * 
	 * @param context
	 *            a valid ENOVIA user context
	 * @return list which contains all relation classes
	 * @exception MatrixException
	 */
	@Override
	public List<IPLMDictionaryRelationClassItf> getInstances(Context context) throws MatrixException{
		return getInstances(context, true);
	}

	/**
	 * Gets the relation classes using the interface
	 * @param context
	 *            a valid ENOVIA user context
	 * @param recurvsively
	 *            if true, "all" is expanded to the relation classes of every package
	 * @return list which contains all relation classes
	 * @exception MatrixException
	 */
	@Override
	public List<IPLMDictionaryRelationClassItf> getInstances(Context context, boolean recurvsively) throws MatrixException{
		_tracer.trace(5, "getInstances() : Using mql command ");
		List<IPLMDictionaryRelationClassItf> instances = new ArrayList<IPLMDictionaryRelationClassItf>();
		IPLMDictionaryMqlCommand mqlc = new IPLMDictionaryMqlCommand();
		// Same query as getTypes but for relationship types; "all" has the same meaning.
		mqlc.append("print interface '").append(_interface.getName()).append("' select relationship dump '|';"); 

		List<String> names = mqlc.tokenizedMql(context,"|");
		for(String name :names){
			// Concrete names are resolved as relation classes through the dictionary.
			if(!name.equals("all")){
				instances.add(_dico.getRelationClass(context, name));
			}else if(recurvsively){
				// Clearing before adding every package's relation classes avoids duplicates of
				// names read before "all".
				instances.clear();
				for (String packageName : _dico.getAllPackageName(context)){
					instances.addAll(_dico.getPackage(context, packageName).getRelationClasses(context));
				}
				break;
			}else{
				// Unlike getTypes, the non-recursive "all" case empties the list, e.g. tokens
				// ["R", "all"] give an empty list.
				instances.clear();
				break;
			}
		}
		return instances;
	}

	/**
	 * Gets the business types and relation classes using the interface
	 * 
	 * @param context
	 *            a valid ENOVIA user context
	 * @return list which contains all classes and relation classes
	 * @exception MatrixException
	 */
	@Override
	public List<IPLMDictionaryEntityItf> getTypesAndInstances(Context context) throws MatrixException {
		_tracer.trace(5, "getTypesAndInstances() : Using mql command ");
		List<IPLMDictionaryEntityItf> instances = new ArrayList<IPLMDictionaryEntityItf>();

		IPLMDictionaryMqlCommand mqlc = new IPLMDictionaryMqlCommand();
		// One query returns the package, then the types, then the relationships, all in a single
		// '|' separated list, package first.
		mqlc.append("print interface '").append(_interface.getName())
		.append("' select package type relationship dump '|';"); 

		// Copying into a fresh list gives a mutable list whatever tokenizedMql returns.
		List<String> names =new ArrayList<String>();
		names.addAll(mqlc.tokenizedMql(context,"|"));

		boolean packageExist = false;

		// The package-led parse is used only when at least one name follows the package token and
		// that token starts with "VPLMpack/".
		if(names != null && names.size()>1){
			String firstPackage = names.get(0);
			if(firstPackage !=null && !firstPackage.isEmpty()){
				if(firstPackage.startsWith("VPLMpack/")){
					packageExist = true;
				}
			}
		}


		// The parse depends on order: type names come before relationship names, so once a
		// "VPLMrel/" name is seen every later name is taken as a relation class.
		if(packageExist){
			boolean isRel = false;
			String name;
			// Index 0 is the package token and is skipped.
			for(int i= 1;i<names.size();i++){
				name = names.get(i);
				if(!name.equals("all")){
					// Before the switch, only "VPLMtyp/" names are added as classes; a name
					// matching neither prefix is ignored. Example: ["VPLMpack/P", "VPLMtyp/A",
					// "VPLMrel/R", "X"] gives class A, then relation classes R and X.
					if(!isRel && name.startsWith("VPLMtyp/") ){
						instances.add(_dico.getClass(context, name));
					}else if (isRel ){
						instances.add(_dico.getRelationClass(context, name));
					}else if(name.startsWith("VPLMrel/")){
						isRel = true;
						instances.add(_dico.getRelationClass(context, name));
					}
				}else{
					// "all" adds every class and relation class of every package and does not stop
					// the loop, so later names are still processed.
					for (String packageName : _dico.getAllPackageName(context)){
						for (IPLMDictionaryClassItf classItf : _dico.getPackage(context, packageName).getClasses(context)){
							instances.add(classItf);
						}
						for (IPLMDictionaryRelationClassItf classItf : _dico.getPackage(context, packageName).getRelationClasses(context)){
							instances.add(classItf);
						}
					}
				}
			}
		}else{
			// Without a recognised package token, the two separate queries are run, both expanding
			// "all" recursively; types come first, then relation classes.
			instances.addAll(getTypes(context));
			instances.addAll(getInstances(context));
		}


		return instances;
	}

	/**
	 * Gets the names of the business types and relation classes using the interface
	 * 
	 * @param context
	 *            a valid ENOVIA user context
	 * @return list which contains all classes names and relation classes names
	 * @exception MatrixException
	 */
	@Override
	public List<String> getTypesAndInstancesNames(Context context) throws MatrixException
	{
		// getTypesNames builds a new list, so appending the relationship names to it changes
		// nothing shared.
		List<String> names = getTypesNames(context);
		names.addAll(getInstancesNames(context));
		return names;
	}

	/**
	 * Returns raw relationship names without resolving them through the dictionary, so it costs
	 * one MQL call.
	 */
	private List<String> getInstancesNames(Context context) throws MatrixException
	{
		final String interfName = _interface.getName(); 
		_tracer.trace(5, "getInstancesNames() : Using mql command to get targeted relType of  " + interfName);

		List<String> instanceNames = new ArrayList<String>();

		IPLMDictionaryMqlCommand mqlc = new IPLMDictionaryMqlCommand();
		mqlc.append("print interface '").append(interfName).append("' select relationship dump '|';"); 

		List<String> names = mqlc.tokenizedMql(context,"|");
		for(String name :names)
		{
			// "all" is replaced by the generic name "RelationType" rather than expanded.
			if(name.equals("all")){
				instanceNames.add("RelationType");
			}
			else{
				instanceNames.add(name);
			}
		}

		return instanceNames;
	}

	/**
	 * Type counterpart of getInstancesNames; one MQL call, no dictionary lookups.
	 */
	private List<String> getTypesNames(Context context) throws MatrixException
	{
		final String interfName = _interface.getName(); 
		_tracer.trace(5, "getTypesNames() : Using mql command to get targeted type of  " + interfName);

		List<String> busTypeNames = new ArrayList<String>();

		IPLMDictionaryMqlCommand mqlc = new IPLMDictionaryMqlCommand();
		mqlc.append("print interface '").append(interfName).append("' select type dump '|';"); 

		List<String> names = mqlc.tokenizedMql(context,"|");
		for(String name :names)
		{
			// "all" becomes the generic name "BusinessType", e.g. tokens ["all"] give
			// ["BusinessType"].
			if(name.equals("all")){
				busTypeNames.add("BusinessType");
			}
			else{
				busTypeNames.add(name);
			}
		}

		return busTypeNames;
	}





	/**
	 * Same result as getAttributes(context, false).
	 */
	public List<IPLMDictionaryAttributeItf> getAttributesWithoutBasic(Context context) throws MatrixException
	{
		return getAttributes(context, false);
	}

	
	/**
	 * Volatiles of this interface alone: first those from the attribute helper, then those of the
	 * volatile interface matched by this name and kind "Interface".
	 */
	public List<IPLMDictionaryVolatileItf> getVolatiles(Context context) throws MatrixException
	{

		List<IPLMDictionaryVolatileItf> volatiles = new ArrayList<IPLMDictionaryVolatileItf>();
		volatiles.addAll(_m1Attributes.getVolatiles(context));

		// Also add the volatiles of the matching volatile interface, if any
		IPLMDictionaryInterfaceItf volatileItf = (IPLMDictionaryInterfaceItf) getVolatileItf(_dico, context, this.getName(), "Interface");
		if (volatileItf != null) {
			// false keeps the matched interface from adding its own ancestors; ancestors are
			// handled by the two-argument overload.
			volatiles.addAll(volatileItf.getVolatiles(context, false));
		}

		return volatiles;
	}

	
	/**
	 * With inheritance, ancestors come first in order from nearest parent upward, then this
	 * interface last; e.g. C extends B extends A gives B's, then A's, then C's volatiles.
	 */
	@Override
	public List<IPLMDictionaryVolatileItf> getVolatiles(Context context, boolean withInherittedAttributes)
			throws MatrixException {

		IPLMDictionaryHelper.checkNotNull(context, withInherittedAttributes);

		List<IPLMDictionaryVolatileItf> volatiles = new ArrayList<IPLMDictionaryVolatileItf>();
		if (withInherittedAttributes) {
			IPLMDictionaryM1Interface parent = getParent(context);
			while (parent != null) {
				// The one-argument call is used on each ancestor so it contributes only its own
				// volatiles; the loop itself climbs the chain, so nothing is counted twice.
				volatiles.addAll(parent.getVolatiles(context));// add super interface to the returned list
				parent = parent.getParent(context);
			}
		}
		volatiles.addAll(getVolatiles(context));// add himself to the returned list
		return volatiles;
	}

	
	/**
	 * Local attributes win; the matched volatile interface is queried only when the local lookup
	 * returns null, and null is returned if neither has the name.
	 */
	@Override
	public IPLMDictionaryVolatileItf getVolatile(Context context, String name)
			throws MatrixException {

		// Fall back on the matching volatile interface when the attribute is not found locally
		IPLMDictionaryVolatileItf attr = _m1Attributes.getVolatile(context, name);
		if (attr == null) {
			IPLMDictionaryInterfaceItf volatileItf = (IPLMDictionaryInterfaceItf) getVolatileItf(_dico, context, this.getName(), "Interface");
			if (volatileItf != null) {
				attr = volatileItf.getVolatile(context, name);
			}
		}

		return attr;
	}

	/*
	 * getter for interface name
	 */
	@Override
	public String getName()
	{
		return _interface.getName();
	}

	
	/**
	 * An interface has none of the basic attribute names, so this getter and the similar ones
	 * below all return null; callers must handle null.
	 */
	@Override
	public String getCreateDateAttributeName()
	{
		return null;
	}


	@Override
	public String getMaturityAttributeName()
	{
		return null;
	}


	
	@Override
	public String getModificationAttributeName()
	{
		return null;
	}


	
	@Override
	public String getOrganizationAttributeName()
	{
		return null;
	}


	
	@Override
	public String getOwnerAttributeName()
	{
		return null;
	}


	
	/**
	 * Returns null rather than an empty list, so callers must check for null before iterating.
	 */
	@Override
	public List<IPLMDictionaryPolicy> getPolicies(Context context) throws MatrixException
	{
		return null;
	}


	
	@Override
	public String getProjectAttributeName()
	{
		return null;
	}


	
	@Override
	public String getReservedAttributeName()
	{
		return null;
	}


	
	@Override
	public String getReservedByAttributeName()
	{
		return null;
	}


	
	@Override
	public String getRevisionAttributeName()
	{
		return null;
	}

	@Override
	public String getCestampAttributeName()
	{
		return null;
	}



	
	/**
	 * The three type-test methods classify this object as an interface only.
	 */
	@Override
	public boolean isIPLMDictionaryClass()
	{
		return false;
	}


	
	@Override
	public boolean isIPLMDictionaryInterface()
	{
		return true;
	}

	
	@Override
	public boolean isIPLMDictionaryRelationClass()
	{
		return false;
	}

	
	/**
	 * Only the exact values "Yes" and "TRUE" count; a missing property or any other spelling, such
	 * as "true", gives false.
	 */
	@Override
	public boolean isSpecializable(Context context) throws MatrixException
	{
		boolean rc = false;
		String str = getPropertyValue(context, "Specializable");
		if ((str != null) && (str.equals("Yes") || str.equals("TRUE"))) {
			rc = true;
		}
		return rc;
	}

	
	/**
	 * Interfaces have no separate extensible flag, so only the specializable check applies.
	 */
	@Override
	public boolean isSpecializableOrExtensible(Context context) throws MatrixException{
		return isSpecializable(context);
	}


	
	/**
	 * Recursion ends when the name matches or getParent returns null; each level costs one parent
	 * lookup through the dictionary.
	 */
	@Override
	public boolean isKindOf(Context context, String name) throws MatrixException
	{
		boolean result		= false;

		// isKindOf is a recursive function on inheritance hierarchy.
		// Hence, the first check is used to end recursion.
		if (name.equals(getName())) {
			result = true;
		} else {
			IPLMDictionaryEntityItf parentType = getParent(context);
			if (null!= parentType) {
				// Matching the direct parent's name here answers one level early, before recursing
				// into that parent.
				if (parentType.getName().equals(name)) {
					result = true;
				} else {
					result = parentType.isKindOf(context, name);
				}
			} else {
				result = false;
			}
		}
		return result;
	}

	
	@Override
	public boolean supportsCustomEvent(Context context, String event) throws MatrixException
	{
		return false;
	}


	
	/**
	 * Returns the raw MQL output of the package select; an interface with no package gives
	 * whatever text mql returns for an empty select.
	 */
	@Override
	public String getPackageName(Context context) throws MatrixException
	{
		IPLMDictionaryMqlCommand mqlCmd = new IPLMDictionaryMqlCommand();
		mqlCmd.append("print interface '").append(this.getName()).append("' select package dump;");
		return mqlCmd.mql(context);
	}



	
	@Override
	public List<IPLMDictionaryInterfaceItf> getSubInterfaces(Context context, boolean recursive)
			throws MatrixException
	{
		List<IPLMDictionaryInterfaceItf> subInterfaces = new ArrayList<IPLMDictionaryInterfaceItf>();
		// Direct children are wrapped the same way as in getSubTypes.
		for (Iterator<?> iter = _interface.getChildren(context).iterator(); iter.hasNext();)
		{
			BusinessInterface biType = (BusinessInterface) iter.next();
			subInterfaces.add(new IPLMDictionaryM1Interface(_dico, biType));
		}
		
		// Descendants are gathered into a second list so the list being iterated is not changed
		// during the loop.
		List<IPLMDictionaryInterfaceItf> subSubInterfaces = new ArrayList<IPLMDictionaryInterfaceItf>();
		if (recursive)
		{
			for (IPLMDictionaryInterfaceItf interfaceItf : subInterfaces)
				subSubInterfaces.addAll(interfaceItf.getSubInterfaces(context, recursive));
		}
		// Direct children come first, then each child's full subtree in child order; e.g. A with
		// children B and C, where B has child D, gives [B, C, D].
		subInterfaces.addAll(subSubInterfaces);

		return subInterfaces;
	}


	
	@Override
	public boolean isCusto(Context context) throws MatrixException
	{
		String packageName = getPackageName(context);
		// A null or empty package name means no package can be checked, so false is returned.
		if (packageName != null && packageName.length() > 0)
		{
			// A new package object is built around a new M1 dictionary wrapping _dico, and the
			// custo answer is taken from it.
			IPLMDictionaryM1Package iplmdmp = new IPLMDictionaryM1Package(new IPLMDictionaryM1Dictionary(_dico), packageName, new IPLMDictionaryMqlCommand());
			if (iplmdmp != null)
				return iplmdmp.isCusto(context);
		}
		return false;
	}


	
	@Override
	public boolean fromFileDico()
	{
		return false;
	}

	
	@Override
	public boolean isOOTBInterface(Context context) throws MatrixException {
		boolean result = false;
    	// OOTB means the package named by getPackageName has type Top; a package that cannot be
    	// found gives false.
    	IPLMDictionaryM1Package iplmdmp = getPackage(context, getPackageName(context));
    	if (iplmdmp != null && iplmdmp.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Top) {
    		result = true;
    	}
        return result;
    }


	
	@Override
	public boolean isOOTB(Context context) throws MatrixException {
		return isOOTBInterface(context);
	}


	
	@Override
	public boolean isSpecializationInterface(Context context) throws MatrixException {
		boolean result = false;
    	IPLMDictionaryM1Package iplmdmp = getPackage(context, getPackageName(context));
    	boolean isVpmRef = false;
    	// A specialization interface sits in a Specialization package and has at least one OOTB
    	// ancestor on the first-parent chain.
    	if (iplmdmp != null && iplmdmp.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization) {
    		IPLMDictionaryInterfaceItf parentInterface = getParent(context);
    		// The walk stops at the first OOTB ancestor or at the root, so ancestors above an OOTB
    		// one are not read.
    		while (!isVpmRef && parentInterface != null) {
    			if (parentInterface.isOOTBInterface(context)) {
    				isVpmRef = true;
    				result = true;
    			}
    			parentInterface = (IPLMDictionaryInterfaceItf) parentInterface.getParent(context);
    		}
    	}
        return result;
	}


	
	@Override
	public boolean isCustomerInterface(Context context) throws MatrixException {
		boolean result = false;
    	IPLMDictionaryM1Package iplmdmp = getPackage(context, getPackageName(context));
    	boolean isVpmRef = false;
    	// Same walk as isSpecializationInterface with the result inverted: a
    	// Specialization-package interface is a customer interface only when no ancestor is OOTB.
    	if (iplmdmp != null && iplmdmp.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization) {
    		result =true;
    		IPLMDictionaryInterfaceItf parentInterface = getParent(context);
    		while (!isVpmRef && parentInterface != null) {
    			if (parentInterface.isOOTBInterface(context)) {
    				isVpmRef = true;
    				result = false;
    			}
    			parentInterface = (IPLMDictionaryInterfaceItf) parentInterface.getParent(context);
    		}
    	}
        return result;
	}


	
	/**
	 * True only when the package type is Deployment; an unknown package gives false.
	 */
	@Override
	public boolean isDeploymentInterface(Context context) throws MatrixException {
		boolean result = false;
    	IPLMDictionaryM1Package iplmdmp = getPackage(context, getPackageName(context));
    	if (iplmdmp != null && iplmdmp.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Deployment) {
    		result = true;
    	}
        return result;
	}


	
	@Override
	public boolean isAutomaticDeploymentInterface(Context context) throws MatrixException
	{
		boolean result = false;
    	// Only a "Yes" answer is cached; a missing or other property leaves _ExtType at -1, so the
    	// property is read again on every later call.
    	switch(_ExtType)
    	{
	    	case -1:
	    		String prop = getPropertyValue(context, "IPML.Automatic");
			    if ((null!=prop) && (prop.equals("Yes"))) {
				    _ExtType = 1;
				    result = true;
			    }
	    	    break;
	    	case 0:
	    	    result = false;
	    	    break;
	    	case 1:
	    	    result = true;
	    	    break;
	    	// Any value other than -1, 0 or 1 is treated as "not automatic" and stored as 0 so
	    	// later calls take the cheap branch.
	    	default:
	    	    _ExtType = 0;
	    	    result = false;
	    	    break;	
    	}
		return result;
	}


	
	/**
	 * Delegates to the inherited lookup with the shared dictionary; the classification methods
	 * above depend on it returning null for an unknown package.
	 */
	public IPLMDictionaryM1Package getPackage(Context context, String packageName) {
		return getPackageProtected(_dico, context, packageName);
	}

	
	@Override
	public boolean isSpecialization(Context context) throws MatrixException
	{
		return isSpecializationInterface(context);
	}


	
	/**
	 * All three overloads return null rather than a list, whatever their arguments.
	 */
	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean isRecursive)
	{
		return null;
	}


	
	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context iContext, boolean iIsRecursive, boolean iAddSelf, boolean iOnlyProgrammer)
	{
		return null;
	}


	
	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context iContext, boolean iIsRecursive, boolean iAddSelf, boolean iOnlyProgrammer, int objectOrRel)
	{
		return null;
	}
	
	@Override
	public boolean isV2Type(Context context) throws MatrixException
	{
		boolean result = false;
		
		int cpt = 0;
		IPLMDictionaryM1Package curPackage;

		String packageName = getPackageName(context);
		curPackage = getPackageProtected(_dico, context, packageName);
		// No package found is treated as V2 and returns at once.
		if (curPackage == null)
		{
			// Juste a Warning : No valid Package found to know if the
			// interface is belonging to a Custo Package.
			// Consequently, consider the Type as a V2 Element
			_tracer.trace(5, "isV2Type() : Warning, no package found for type "
							+ this.getName());
			result = true;
			return result;
		}

		// A custo package that is neither specialization nor deployment means not V2.
		if (curPackage.isCusto(context) && !curPackage.isSpecializationPackage(context)
				&& !curPackage.isDeploymentPackage(context))
		{
			// Regular custo package ==> non V2 Type
			result = false;
		}
		else
		{
			// Otherwise V2 means any package type except Custo, e.g. Top or Specialization both
			// give true.
			result = (curPackage.getPackageType(context) != IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Custo);
		}
		
		return result;
	}
	
	/**
	 * Not supported for an interface, always throws.
	 * 
	 * @param context
	 *            a valid ENOVIA user context
	 * @param Inherited
	 *            unused
	 * @exception MatrixException
	 *            always
	 * 
	 * @return never returns
	 */
	@Override
	public boolean isLowObjectCount(Context context, boolean Inherited)
	    throws MatrixException{
	    throw new MatrixException("<ERROR>: islowobjectCount function is only implemented for a Type.");
	}
	
	/**
	 * Always throws MatrixException, since only types expose a public resource URI.
	 */
	@Override
	public String getPublicResourceURI(Context context) throws MatrixException{
		throw new MatrixException("<ERROR>: getPublicResourceURI function is only implemented for a Type.");
	}
	
	/**
	 * Always false for an interface, whatever the Inherited flag.
	 */
	@Override
	public boolean isMayBeAggregated(Context context, boolean Inherited) throws MatrixException{
		// Default implementation
    	return false;
    }

    /**
     * Always false for an interface, whatever the Inherited flag.
     */
    @Override
    public boolean isAggregated(Context context, boolean Inherited)
            throws MatrixException{
    	
        // Default implementation
    	return false;
    }
}
