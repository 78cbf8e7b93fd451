/*
 * Wraps one database path type, opened through the Matrix ADK, and answers dictionary queries
 * about it: attributes, properties, flags, hierarchy, package and volatiles. Attribute and
 * volatile reads go through an M1 attribute helper and property reads through an M1 properties
 * helper; both are built once from the same PathType in the constructor. Package, abstract-flag
 * and similar facts come from MQL "print pathtype" queries. Many answers fall back up the
 * inheritance chain by calling getParent, which opens and wraps a fresh parent PathType on every
 * call, and some calls recurse down through getChildren.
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
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.db.PathType;
import matrix.util.MatrixException;

@SuppressWarnings("deprecation")
public class IPLMDictionaryPathType extends IPLMDictionaryM1Entity implements IPLMDictionaryPathTypeItf
{
	/* Tracer */
	private IPLMDictionaryTracerItf _tracer;
	
	/* PathType */
	private PathType _pathType;
	
	/**
	 * Attribute helper bound to this path type. getAttributes, getAttribute, getVolatiles and
	 * getVolatile consult it before falling back to the static basic attributes or to the volatile
	 * interface.
	 */
	private IPLMDictionaryM1Attributes _m1Attributes;
	
	/**
	 * Property helper that every property read passes through. The exposition, extensibility,
	 * specialization, user-exit, instance-name and custom-event lookups all reach it via
	 * getPropertyValue or getProperties.
	 */
	private IPLMDictionaryM1Properties _m1Properties;
	
	/* Dico */
	private IPLMDictionaryM1Dictionary _dico;

	/**
	 * The tracer is called before any field is assigned, so it must not be null. Parent and child
	 * wrappers created inside this class pass null for cmdInterf, so only wrappers built by
	 * outside callers hand a command interface to their property helper.
	 */
	public IPLMDictionaryPathType(IPLMDictionaryM1Dictionary dico, PathType pt, IPLMDictionaryTracerItf tracer, IPLMDictionaryMqlCommandItf cmdInterf) throws MatrixException
	{
		_tracer = tracer;
		_tracer.trace(5, "PathType is found in Database");

		/* Set Dico */
		_dico = dico;
		
		/* Set PathType */
		_pathType = pt;
		
		_m1Attributes = new IPLMDictionaryM1Attributes(_pathType);

		_m1Properties = new IPLMDictionaryM1Properties(_pathType, cmdInterf);
	}

	/**
	 * Walks from this type through successive getParent results and returns at the first name that
	 * matches a core type. Both the plain spelling and the "VPLMtyp/" prefixed spelling are
	 * accepted. Example: if this type's grandparent is "PLMPort", two parent lookups are made and
	 * PLMPort is returned. If the root is reached without a match, CBPType is the result.
	 */
	public IPLMDictionaryAccessUtil.IPLMDictionaryCoreType getCoreType(Context context) throws MatrixException
	{
		IPLMDictionaryHelper.checkNotNull(context);
		
		/* Walk up the type hierarchy until a core type is met */
		for(IPLMDictionaryPathType type = this; null != type; type = type.getParent(context))
		{
			String typeName = type.getName();
			
			if("VPLMtyp/PLMCoreReference".equals(typeName) || "PLMCoreReference".equals(typeName))
			{
				return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreReference;
			}
			if("VPLMtyp/PLMConnection".equals(typeName) || "PLMConnection".equals(typeName))
			{
				return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMConnection;
			}
			if("VPLMtyp/PLMPort".equals(typeName) || "PLMPort".equals(typeName))
			{
				return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMPort;
			}
			if("VPLMtyp/PLMCoreRepReference".equals(typeName) || "PLMCoreRepReference".equals(typeName))
			{
				return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.PLMCoreRepReference;
			}
		}
		
		return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.CBPType;
	}

	/**
	 * After the context check this always returns false; getContextKeyAttribute likewise always
	 * returns null. Both only trace.
	 */
	public boolean hasContextKeyAttribute(Context context) throws MatrixException
	{
		IPLMDictionaryHelper.checkNotNull(context);
		_tracer.trace(5, "hasContextKeyAttribute : Not Implemented");
		
		return false;
	}

	public IPLMDictionaryAttributeItf getContextKeyAttribute(Context context) throws MatrixException
	{
		IPLMDictionaryHelper.checkNotNull(context);
		_tracer.trace(5, "getContextKeyAttribute : Not Implemented");
		
		return null;
	}

	@Override
	public List<IPLMDictionaryAttributeItf> getAttributes(Context context, boolean inherited) throws MatrixException 
	{
		IPLMDictionaryHelper.checkNotNull(context, inherited);
		_tracer.trace(5, "getAttributes() : Using mql command and build Attribute");
	
		List<IPLMDictionaryAttributeItf> attributesList = new ArrayList<IPLMDictionaryAttributeItf>();
		
		// The basic attributes are added when inherited attributes are requested, or when this
		// type has no parent. A root type therefore lists them even for its own attributes.
		// Example: a root with inherited=false gives the basics followed by its local attributes,
		// while a child with inherited=false gives only its local attributes.
		if((inherited) || (getParent(context) == null))
		{
			/* Add basics at this level (they may be added twice if several levels are in the inheritance chain). */
			attributesList.addAll(IPLMDictionaryStaticMOne._BTbasics.values());
		}

		if(!inherited)
		{
			// The local and inherited lists both come from the attribute helper. In either case
			// they follow any basics already in the list.
			attributesList.addAll(_m1Attributes.getAttributes(context));
		}
		else
		{
			attributesList.addAll(_m1Attributes.getInheritedAttributes(context));
		}
		
		return attributesList;
	}

	@Override
	public IPLMDictionaryAttributeItf getAttribute(Context context, String attributeName) throws MatrixException 
	{
		IPLMDictionaryHelper.checkNotNull(context, attributeName);
		_tracer.trace(5, "getAttribute() : Using getAttributes and find the attribute");
		
		// The local helper wins. A basic attribute with the same name is returned only when the
		// helper finds nothing, and a name found in neither place gives null.
		IPLMDictionaryAttributeItf attribut = _m1Attributes.getAttribute(context, attributeName);
		
		if(null == attribut)
		{
			if(IPLMDictionaryStaticMOne._BTbasics.containsKey(attributeName))
			{
				return IPLMDictionaryStaticMOne._BTbasics.get(attributeName);
			}
		}
		
		return attribut;
	}

	@Override
	public String getPropertyValue(Context context, String propertyName) throws MatrixException 
	{
		_tracer.trace(5, "getPropertyValue() : Using mql command ");
		
		// Unlike most methods here, this one does not check context before delegating.
		return _m1Properties.getPropertyValue(context, propertyName);
	}

	@Override
	public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException 
	{
		_tracer.trace(5, "getProperties() : Using mql command ");
		
		return _m1Properties.getProperties(context);
	}

	@Override
	public IPLMDictionaryVault getVault(Context context) throws MatrixException 
	{
		return null;
	}

	@Override
	public List<IPLMDictionaryPolicy> getPolicies(Context context) throws MatrixException 
	{
		_tracer.trace(5, "getPolicies() : Not Implemented ");
		
		return null;
	}

	/**
	 * The get...AttributeName methods return fixed basic attribute names. Maturity maps to
	 * "current", creation date to "originated" and modification to "modified".
	 */
	@Override
	public String getOwnerAttributeName() 
	{
		return "owner";
	}

	@Override
	public String getOrganizationAttributeName() 
	{
		return "organization";
	}

	@Override
	public String getProjectAttributeName() 
	{
		return "project";
	}

	@Override
	public String getRevisionAttributeName() 
	{
		return "revision";
	}

	@Override
	public String getMaturityAttributeName() 
	{
		return "current";
	}

	@Override
	public String getCreateDateAttributeName() 
	{
		return "originated";
	}

	@Override
	public String getModificationAttributeName() 
	{
		return "modified";
	}

	@Override
	public String getReservedAttributeName() 
	{
		return "reserved";
	}

	@Override
	public String getReservedByAttributeName() 
	{
		return "reservedby";
	}

	protected String getPackage() 
	{
		_tracer.trace(5, "getPackage() : Not Implemented ");
		
		return null;
	}

	@Override
	public String getXMLExposition(Context context) throws MatrixException 
	{
		_tracer.trace(5, "getXMLExposition() : Using mql command and read Property");
		
		// Returns the raw "3DXMLExposed" property value with no interpretation.
		return getPropertyValue(context,"3DXMLExposed");
	}

	@Override
	public String getName()
	{
		return _pathType.getName();
	}

	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(
			Context context) throws MatrixException 
	{
		IPLMDictionaryHelper.checkNotNull(context);
		
		_tracer.trace(5, "getCustomerExposition() : Using mql command and read Property");
		
		String customerExposition = getPropertyValue(context,"CustomerExposition");
		
		// Only the exact strings "Programmer", "ProgrammerOnly" and "None" are mapped. Any other
		// non-null value, for example "programmer" in lower case, falls through to NONE without a
		// package check. The isCusto test runs only when the property is null, and it can only
		// yield PROGRAMMER.
		if(customerExposition != null)
		{
			if(customerExposition.equals("Programmer"))
			    return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
			else if(customerExposition.equals("ProgrammerOnly"))
                return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY;
            else if(customerExposition.equals("None"))
                return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.NONE;
		}
		// CustomerExposition not defined
		// => consider custo test on package
		else if (isCusto(context)) 
		{
			return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
		}
		return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.NONE;
	}
	
	@Override
	public String getCestampAttributeName() 
	{
		return "cestamp";
	}			
	
	@Override
	public String getPackageName(Context context) throws MatrixException
	{
		IPLMDictionaryHelper.checkNotNull(context);
		
		String typName = getName();
		
		_tracer.trace(5, "getPackageName() for " + typName + ": Using mql command ");
		
		// Builds "print pathtype '<name>' select package dump;" and returns the MQL output as the
		// package name. The type name is placed between single quotes as it stands.
		IPLMDictionaryMqlCommand query = new IPLMDictionaryMqlCommand();
		query.append("print pathtype '").append(typName);
		query.append("' select package dump;");
		
		return query.mql(context);
	}

	/**
	 * Looks up a user exit by treating methodName as a property name. "None", in any case, stops
	 * the search and gives null even if an ancestor defines one. A null value delegates to the
	 * parent. Any other value, including an empty string, is returned as is. Example: own value
	 * null and parent "none" gives null.
	 */
	public String getUserExitImplName(Context context, String methodName) throws MatrixException 
	{
		/* Call the property to get the user implementation */
		String mqlPropertyValueResult = getPropertyValue(context, methodName);
		
		/* Specific usecase return null */
		if(mqlPropertyValueResult!=null && mqlPropertyValueResult.equalsIgnoreCase("None"))
		{
			 return null;
		}
		
		/* Get parent type definition */
		IPLMDictionaryPathType parentType = getParent(context);
		
		/* If property is not defined on the current level */
		if(mqlPropertyValueResult == null && parentType != null)
		{
			/* Call the same method on the parent type definition */
			mqlPropertyValueResult = parentType.getUserExitImplName(context, methodName);
		}

		return mqlPropertyValueResult;
	}
	
	/**
	 * Compares names exactly and case-sensitively at each level while walking up through
	 * getParent. checkedType must be non-null because equals is called on it.
	 */
	@Override
	public boolean isKindOf(Context context, String checkedType) throws MatrixException 
	{
		/* If current type is checked one */
		if(checkedType.equals(getName()))
		{
			return true;
		}

		/* Get parent */
		IPLMDictionaryPathTypeItf parentType = getParent(context);
		
		/* If no parent exist */
		if(parentType == null)
		{
			return false;
			
		}
		
		return parentType.isKindOf(context, checkedType);
	}

	@Override
	public IPLMDictionaryPathType getParent(Context context) throws MatrixException 
	{
		IPLMDictionaryHelper.checkNotNull(context);
		
		_tracer.trace(5, "getParent() : Using ADK and get the first Element of result");
		
		IPLMDictionaryPathType parentPathType = null;
		
		// Only the first name from getParents is used; any further parents are ignored.
		List<?> parentList = _pathType.getParents(context);
		
		if(!parentList.isEmpty())
		{
			String parentTypeName = (String) parentList.iterator().next();
			
			// A parent name equal to this type's own name counts as no parent. This ends the
			// upward walks in getCoreType, isKindOf, isExtensible and similar methods instead of
			// letting them revisit the same type forever.
			if(!parentTypeName.equals(getName()))
			{
				// A new PathType is opened and wrapped on every call, with no caching. Walking a
				// chain of depth n therefore opens n path types each time.
				PathType pt = new PathType(parentTypeName);
				pt.open(context, true);
				parentPathType = new IPLMDictionaryPathType(_dico, pt, _tracer, null);
			}
		}
		return parentPathType;
	}

	@Override
	public boolean isAbstract(Context context) throws MatrixException
	{
		// Returns true only when the MQL output is exactly "TRUE"; any other output, such as
		// "true" or "FALSE", gives false.
		return "TRUE".equals(new IPLMDictionaryMqlCommand().append("print pathtype '" + getName() + "' select abstract dump;").mql(context));
	}

	@Override
	public boolean isExtensible(Context context) throws MatrixException 
	{
		String CustomerExtensiblePropertyValue = getPropertyValue(context, "CustomerExtensible");
		
		// A null or empty CustomerExtensible value defers to the parent, and a root without a
		// value gives false. "Yes" or "TRUE" gives true. Any other value, such as "No", gives
		// false without asking the parent, so an explicit value on a subtype overrides an
		// ancestor's "Yes".
		if((null == CustomerExtensiblePropertyValue) || (CustomerExtensiblePropertyValue.isEmpty()))
		{
			/* Try with parent */
			IPLMDictionaryPathType parent = getParent(context);
			
			if(null != parent)
			{
				return parent.isExtensible(context);
			}
			else
			{
				return false;
			}
		}
		else if(CustomerExtensiblePropertyValue.equals("Yes") || CustomerExtensiblePropertyValue.equals("TRUE") )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean isCusto(Context context) throws MatrixException 
	{
		/* Get package */
		String pkgName = getPackageName(context);
		
		// A null or empty package name gives false. Otherwise a package wrapper is built with a
		// new MQL command and answers the question itself.
		if(null != pkgName && pkgName.length()>0)
		{
			IPLMDictionaryM1Package pkg = new IPLMDictionaryM1Package(_dico, pkgName, new IPLMDictionaryMqlCommand());
		
			if(null != pkg)
			{
				return pkg.isCusto(context);
			}
		}
		
		return false;
	}

	@Override
	public boolean isIPLMDictionaryClass() 
	{
		return true;
	}

	@Override
	public boolean isIPLMDictionaryInterface() 
	{
		return false;
	}

	@Override
	public boolean isIPLMDictionaryRelationClass() 
	{
		return false;
	}
	
	@Override
	public boolean isSpecializable(Context context) throws MatrixException
	{
		// Checks only this level, with no parent fallback, unlike isExtensible. Only "TRUE" or
		// "Yes" count as true.
		String isSpecializable =  getPropertyValue(context, "Specializable");
		
		if(isSpecializable != null && (isSpecializable.equals("TRUE")||
								isSpecializable.equals("Yes")))
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isSpecializableOrExtensible(Context context) throws MatrixException 
	{
		Iterator<IPLMDictionaryProperty> iter;
		boolean result = false;
		IPLMDictionaryProperty mProp;
		
		List<IPLMDictionaryProperty> props = getProperties(context);
		
		String name = "";
		String value = "";
		
		iter = props.iterator();
		
		while(iter.hasNext())
		{
			mProp = iter.next();
			
			name = mProp.getPropertyName();
			value = mProp.getPropertyValue();
			
			// Scans this type's own property list and stops at the first Specializable or
			// CustomerExtensible entry whose value is "TRUE" or "Yes". Ancestors are not
			// consulted. Each property's name and value must be non-null, since equals is called
			// on both.
			if(name.equals("Specializable") || 
			   name.equals("CustomerExtensible"))
			{
				if(value.equals("TRUE") ||
				   value.equals("Yes"))
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}

	@Override
	public String getInstName(Context context) throws MatrixException 
	{
		_tracer.trace(5, "getInstName() : Using mql command and read Property");
		
		return getPropertyValue(context,"CreateInstName");
	}
	
	@Override
	public ArrayList<String> getInstNames(Context context) throws MatrixException 
	{
		ArrayList<String> toReturn = new ArrayList<String>();
		_tracer.trace(5, "getInstNames() : Using mql command and read Property");
		
		String mName = getPropertyValue(context,"CreateInstName");
		
		// one entry per ';' separated item
		if((mName != null) && (!mName.isEmpty()))
		{
			// String.split drops trailing empty items but keeps inner ones, and nothing is
			// trimmed. Example: "A;B;" gives [A, B], while "A;;B" gives [A, "", B].
			String inst[] = mName.split(";");			
			for(int i = 0; i < inst.length; i++)
			{
				toReturn.add(inst[i]);
			}
		}
		
		return toReturn;
	}
	
	@Override
	public boolean supportsCustomEvent(Context context, String eventName) throws MatrixException 
	{
		// The event name is first converted to its property name by the static helper.
		String property = IPLMDictionaryStaticMOne.convertMethodToProperty(eventName);
	
		String result = getPropertyValue(context, property);

		if(result != null)
		{
			// "None" gives false immediately without asking ancestors. Any other non-empty value
			// gives true. A null or empty value falls through to the parent, and at the root the
			// answer is false.
			if(result.compareTo("None") ==0)
				return false;
			else if(result.length() > 0)
				return true;
		}
		
		/* Get parent */
		IPLMDictionaryPathType parentType = getParent(context);
		
		/* If no parent exist */
		if(parentType == null)
		{
			return false;
			
		}
		
		return parentType.supportsCustomEvent(context,eventName);
	}

	@Override
	public List<IPLMDictionaryPathTypeItf> getSubClasses(Context context, boolean all) throws MatrixException 
	{
		List<IPLMDictionaryPathTypeItf> lType = new ArrayList<IPLMDictionaryPathTypeItf>();
		
		/* Get path type children */
		List<PathType> pathTypeChildren = _pathType.getChildren(context);
		
		/* Build all sub types */
		for (Iterator<PathType> iter = pathTypeChildren.iterator(); iter.hasNext();)
		{
			PathType pathTypeChildren2 = iter.next();
			
			IPLMDictionaryPathType newType = new IPLMDictionaryPathType(_dico, pathTypeChildren2, _tracer, null);
			
			lType.add(newType);
		}
		
		/* Get all subClasses of sub classes */
		List<IPLMDictionaryPathTypeItf> subSubClasses = new ArrayList<IPLMDictionaryPathTypeItf>();
		
		if(all)
		{
			for (IPLMDictionaryPathTypeItf type : lType) 
			{
				subSubClasses.addAll(type.getSubClasses(context, true));
			}
		}
		
		/* Add them */
		lType.addAll(subSubClasses);
		
		return lType;
	}

	@Override
	public List<IPLMDictionaryEntityItf> getSubTypes(
			Context context, boolean all) throws MatrixException 
	{
		// Performs the same child walk and ordering as getSubClasses but returns entity-typed
		// results, and it checks context first.
		IPLMDictionaryHelper.checkNotNull(context);
		
		List<IPLMDictionaryEntityItf> lType = new ArrayList<IPLMDictionaryEntityItf>();
		
		/* Get path type children */
		_tracer.trace(5, "getSubTypes() : Using ADK call");
		List<PathType> pathTypeChildren = _pathType.getChildren(context);
		
		
		/* Build all sub types */
		for (Iterator<PathType> iter = pathTypeChildren.iterator(); iter.hasNext();)
		{
			PathType pathTypeChildren2 = iter.next();
			
			IPLMDictionaryPathType newType = new IPLMDictionaryPathType(_dico, pathTypeChildren2, _tracer, null);
			
			lType.add(newType);
		}
		
		/* Get all subClasses of sub classes */
		List<IPLMDictionaryEntityItf> subSubClasses = new ArrayList<IPLMDictionaryEntityItf>();
		
		if(all)
		{
			for (IPLMDictionaryEntityItf type : lType) 
			{
				subSubClasses.addAll(type.getSubTypes(context, true));
			}
		}
		
		/* Add them */
		lType.addAll(subSubClasses);
		
		return lType;
	}

	
	/* Add for definitions from definition files. Define them to false */

	@Override
	public boolean fromFileDico() 
	{
		return false;
	}
	
	@Override
	public boolean isExtensibleDeclared(Context context) 
			throws MatrixException 
	{
		// Checks only this type's own CustomerExtensible value, with no parent fallback. Only
		// "Yes" or "TRUE" count as true.
		String result = getPropertyValue(context, "CustomerExtensible");
		
		if(result == null)
			return false;
			
		if(result.equals("Yes") ||
		   result.equals("TRUE"))
		{
			return true;
		}					

		return false;	
	}
	
	@Override
	public boolean isOOTB(Context context) 
			throws MatrixException
	{
		boolean result = false;
		
		String pkgName = getPackageName(context);
		
		// The package lookup comes from the base class. A null package gives false; otherwise the
		// result is true only when the package type is Top.
		IPLMDictionaryM1Package pkg = getPackageProtected(_dico, context, pkgName);
			
		if(pkg!=null)
		{
			IPLMDictionaryAccessUtil.IPLMDictionaryPackageType type = pkg.getPackageType(context);
			
			if(type == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Top)
				result = true;
		}
		
		return result;
	}
	
	@Override
	public boolean isSpecialization(Context context) 
			throws MatrixException
	{
		boolean result = false;
		
		String pkgName = getPackageName(context);
		
		IPLMDictionaryM1Package pkg = getPackageProtected(_dico, context, pkgName);
		
		if(pkg!=null)
		{
			IPLMDictionaryAccessUtil.IPLMDictionaryPackageType type = pkg.getPackageType(context);
			
			// A Specialization package alone is not enough. The walk then climbs ancestors and
			// returns true at the first one that is OOTB, and reaching the root without one gives
			// false.
			if(type == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization)
			{
				IPLMDictionaryClassItf parentItf = (IPLMDictionaryClassItf) getParent(context);
				
				while(parentItf != null)
				{
					if(parentItf.isOOTB(context))
					{
						result = true;
						break;
					}
					parentItf = (IPLMDictionaryClassItf) parentItf.getParent(context);
				}
			}
		}
		
		return result;
	}
	
	
	@Override
	public String getPublicResourceURI(Context context) throws MatrixException
	{
		// Always throws for a path type. isLowObjectCount below behaves the same way.
		throw new MatrixException("<ERROR>: getPublicResourceURI function is only implemented for a Type.");
	}
	 
	
	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean nonSpecialized, boolean inherited, boolean sortNames,  int returnFormat)
			throws MatrixException
	{
		// Delegates to the base-class lookup with this type's name and the entity kind "type".
		return getExtendingInterfaces(_dico, context, getName(), "type", nonSpecialized, _tracer, inherited, sortNames, returnFormat);
	}
	
	
	@Override
	public boolean isLowObjectCount(Context context, boolean inherited) 
			throws MatrixException
	{
		throw new MatrixException("<ERROR>: islowobjectCount function is only implemented for a Type.");
	}
	 
	
	@Override
	public boolean isMayBeAggregated(Context context, boolean inherited) 
			throws MatrixException 
	{
		return false;
	}
	
	
	@Override
	public boolean isAggregated(Context context, boolean inherited) 
			throws MatrixException 
	{
		return false;
	}

	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean nonSpecialized, boolean inherited, boolean specializedOnly)
			throws MatrixException 
	{
		// Returns the base-class result for this name with kind "type", exactly as the lookup
		// produced it.
		List<IPLMDictionaryInterfaceItf> result = super.getExtendingInterfaces(_dico, context, getName(), "type", nonSpecialized, _tracer, inherited,specializedOnly);
		
		List<IPLMDictionaryCoreInterfaceItf> i = new ArrayList<IPLMDictionaryCoreInterfaceItf>();
		
		if(result!=null)
		{
			int l = result.size();
			
			for(int j=0; j<l; j++)
			{
				IPLMDictionaryCoreInterfaceImpl e = new IPLMDictionaryCoreInterfaceImpl(result.get(j));
				
				i.add(e);
			}
		}
		
		return result;
	}

	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean inherited)
			throws MatrixException 
	{
		// Returns the base-class result for this name with kind "type", with the inherited flag
		// passed through.
		List<IPLMDictionaryInterfaceItf> result = super.getExtendingInterfaces(_dico, context, getName(), "type", inherited, _tracer);
		
		List<IPLMDictionaryCoreInterfaceItf> i = new ArrayList<IPLMDictionaryCoreInterfaceItf>();
		
		if(result!=null)
		{
			int l = result.size();
			
			for(int j=0; j<l; j++)
			{
				IPLMDictionaryCoreInterfaceImpl e = new IPLMDictionaryCoreInterfaceImpl(result.get(j));
				
				i.add(e);
			}
		}
		
		return result;
	}
	
	@Override
	public List<IPLMDictionaryVolatileItf> getVolatiles(Context context, boolean inherited) throws MatrixException
	{
		IPLMDictionaryHelper.checkNotNull(context, inherited);
		
		List<IPLMDictionaryVolatileItf> volatileItfList = new ArrayList<IPLMDictionaryVolatileItf>();
		
		if(inherited)
		{
			// With inherited set, ancestor volatiles are added nearest parent first, and this
			// type's own are added last. Example: for C extending B extending A, the order is B's,
			// then A's, then C's. Each ancestor contributes only its own level through the
			// one-argument overload.
			IPLMDictionaryPathType p = getParent(context);
			
			while(null != p)
			{
				volatileItfList.addAll(p.getVolatiles(context));
				p = p.getParent(context);
			}
		}
		
		volatileItfList.addAll(getVolatiles(context));
		
		return volatileItfList;
	}
	
	public List<IPLMDictionaryVolatileItf> getVolatiles(Context context) throws MatrixException
	{		
		List<IPLMDictionaryVolatileItf> result = new ArrayList<IPLMDictionaryVolatileItf>();
		
		result.addAll(_m1Attributes.getVolatiles(context));
		
		// After the helper's volatiles come those of the volatile interface found for this name.
		// That lookup uses kind "Type" with a capital T, unlike the "type" passed to the
		// extending-interface lookups, and it is queried non-inherited.
		IPLMDictionaryInterfaceItf itf = super.getVolatileItf(_dico, context, getName(), "Type");		
		if(itf!=null)
		{
			result.addAll(itf.getVolatiles(context, false));
		}
		
		return result;	
	}
	
	@Override
	public IPLMDictionaryVolatileItf getVolatile(Context context, String volatileName) throws MatrixException
	{
		// The attribute helper is tried first. The volatile interface is searched only when the
		// helper returns null.
		IPLMDictionaryVolatileItf result = _m1Attributes.getVolatile(context, volatileName);	
		
		if(result == null)
		{
			IPLMDictionaryInterfaceItf itf = super.getVolatileItf(_dico, context, getName(), "Type");		
			if(itf!=null)
			{
				result = itf.getVolatile(context, volatileName);
			}
		}
		
		return result;	
	}
}
