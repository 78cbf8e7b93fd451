package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryClause;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCoreType;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryPackageType;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryPolicy;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVault;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryTracerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

public class IPLMDictionaryM1RelationClass extends IPLMDictionaryM1Entity implements IPLMDictionaryRelationClassItf
{
    /** Tracer */
    private IPLMDictionaryTracerItf  _tracer;

    /**
     * Holds state shared by every instance of this class, across all dictionaries. The map is
     * synchronized so that lookups and stores from several threads do not corrupt it.
     */
    private static class caches
    {
        /* Core type per tenant and relation name */
        private volatile Map<String,IPLMDictionaryCoreType> _dejaVuRelCT= Collections
                .synchronizedMap(new HashMap<String, IPLMDictionaryCoreType>());

    }

    private static caches  _caches = new caches();

    /** RelationType */
    private RelationshipType       _relation;
    
    private IPLMDictionaryM1Attributes _m1Attributes;
    private IPLMDictionaryM1Properties _m1Properties;
    
    private IPLMDictionaryM1Dictionary _dico;
    
    
    /**
     * constructor
     * @param  tracer          Tracer
     */
    public IPLMDictionaryM1RelationClass(IPLMDictionaryM1Dictionary dico, RelationshipType relationshipType, IPLMDictionaryTracerItf tracer,IPLMDictionaryMqlCommandItf aCommand)  
    {
        _dico = dico;
        _relation = relationshipType;
                
        _tracer = tracer;
        // The tracer is used at once, so it must not be null.
        _tracer.trace(5, "RelationType is found in Database");
        
        _m1Attributes = new IPLMDictionaryM1Attributes(_relation);
        _m1Properties = new IPLMDictionaryM1Properties(_relation,null);
    }


    /**
     * get all referenced class of a Relation class
     * @param context             MQL context
     * @param searchFor           selection for referenced class
     * @return List<String>       list of class names
     * @throws MatrixException
     */
    public List<String> getReferencedClassNames( Context context, IPLMDictionaryClause searchFor) throws MatrixException
    {
        _tracer.trace(5,"getReferencedClassNames " + searchFor + " SubClause : " + getName());
        
        IPLMDictionaryMqlCommand aCommand = new IPLMDictionaryMqlCommand();
        
        // Only TO and FROM build a command; any other clause leaves the command empty.
        if (searchFor == IPLMDictionaryClause.TO)
            aCommand.append("print relation '").append(_relation.getName()).append("' select totype dump |;");
        else  if (searchFor == IPLMDictionaryClause.FROM)
            aCommand.append("print relation '").append(_relation.getName()).append("' select fromtype dump |;");
           
        return aCommand.tokenizedMql(context);
    }

    /**
     * get all referenced of a Relation class
     * @param context             MQL context
     * @param searchFor           selection for referenced from or to
     * @return List<String>       list relation names
     * @throws MatrixException
     */
    public List<String> getReferencedRelationClassNames( Context context, IPLMDictionaryClause searchFor) throws MatrixException
    {
        _tracer.trace(5,"getReferencedRelationClassNames " + searchFor + " SubClause : " + getName());
        
        IPLMDictionaryMqlCommand aCommand = new IPLMDictionaryMqlCommand();
        
        // Only TOREL and FROMREL build a command; any other clause leaves the command empty.
        if (searchFor == IPLMDictionaryClause.TOREL)
            aCommand.append("print relation '").append(_relation.getName()).append("' select torel dump |;");
        else  if (searchFor == IPLMDictionaryClause.FROMREL)
            aCommand.append("print relation '").append(_relation.getName()).append("' select fromrel dump |;");
           
        return aCommand.tokenizedMql(context);
    }

    
    /**
     * get the cardinality of the clause
     * @param context             MQL context
     * @param searchClause        selection for referenced from or to
     * @return int       -1 if not found
     * @throws MatrixException
     */
    public int getSubClauseCardinality( Context context, IPLMDictionaryClause searchClause ) throws MatrixException
    {
        _tracer.trace(5,"getSubClauseCardinality " + searchClause + " SubClause : " + getName());
        // Stays -1 for any clause other than TO or FROM.
        int retCardinality = -1;
        
        if (searchClause == IPLMDictionaryClause.TO)
        {
            retCardinality = _relation.getToCardinality(context, true);
        }
        else if (searchClause == IPLMDictionaryClause.FROM)
        {
            retCardinality = _relation.getFromCardinality(context, true);            
        }
        
        return retCardinality;
    }
       
       
    /**
     * get all attributes of the RelationClass
     * @param context         MQL context
     * @param isInherited     flag about inherited attributes
     * @return List<IPLMDictionaryAttributeItf> list of attributes
     * @throws MatrixException
     */
    public List<IPLMDictionaryAttributeItf> getAttributes(Context context, boolean isInherited) throws MatrixException
    {
        _tracer.trace(5,"getAttributes : Using mql command");
        List<IPLMDictionaryAttributeItf> res = new ArrayList<IPLMDictionaryAttributeItf>();
        
        // The RT basics are added only for the inherited view or for a root relation. A subtype's
        // own view leaves them out because they sit at the top of the hierarchy. When present,
        // they come first in the list.
        if (isInherited || (getParent(context) == null))
            res.addAll(IPLMDictionaryStaticMOne._RTbasics.values());

        if (isInherited)
            res.addAll(_m1Attributes.getInheritedAttributes(context));
        else
            res.addAll(_m1Attributes.getAttributes(context));
        
        return res;

    }
      
    /**
     * get a attribute by name
     * @param context
     * @param attributeName
     * @return
     * @throws MatrixException
     */
    public IPLMDictionaryAttributeItf getAttribute(Context context, String attributeName) throws MatrixException
    {
        _tracer.trace(5,"getAttribute : Using getAttributes and find the good Attribute");
        
        IPLMDictionaryAttributeItf ret = _m1Attributes.getAttribute(context, attributeName);
        // Attributes found through _m1Attributes take precedence over a basic with the same name,
        // and the basics serve only as the fallback.
        if ( ret == null)
        {
            if (IPLMDictionaryStaticMOne._RTbasics.containsKey(attributeName))
                ret = IPLMDictionaryStaticMOne._RTbasics.get(attributeName);
        }       
        
        return ret;
    }
    
    /**
     * get all properties of a relation class
     * @param context
     * @return List<IPLMDictionaryProperty> propertie list
     * @throws MatrixException
     */
    public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException
    {
        _tracer.trace(5,"getProperties : Using mql command");
        return _m1Properties.getProperties(context);        
    }
    
    
    /**
     * get a property value of a relation class
     * @param context
     * @param aPropertyName
     * @return String value
     * @throws MatrixException
     */
    public String getPropertyValue(Context context, String aPropertyName) throws MatrixException
    {
        _tracer.trace(5,"getPropertyValue : Using mql command");
        return _m1Properties.getPropertyValue(context, aPropertyName);        
    }
    
    
    /**
     * get exposition of a relation class
     * @param context
     * @return CustomerExposition
     * @throws MatrixException
     */
    public IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException
    {
        _tracer.trace(5,"getCustomerExposition : Using mql command and read Property");
        String customerExposition = getPropertyValue(context, "CustomerExposition");
        
        if (null != customerExposition)
        {
            // Values are matched exactly. An unknown value or a missing property gives NONE.
            if ("Programmer".equals(customerExposition))
                return IPLMDictionaryCustomerExposition.PROGRAMMER;
            else if ("ProgrammerOnly".equals(customerExposition))
                return IPLMDictionaryCustomerExposition.PROGRAMMERONLY;
        }
        return IPLMDictionaryCustomerExposition.NONE;
    }
    

    /**
     * get instance name, not used for a relation class
     * @param context
     * @return
     * @throws MatrixException
     */
    public String getInstName(Context context) throws MatrixException
    {
        return null;
    }

    
    /**
     * get instance name, not used for a relation class
     * @param context
     * @return
     * @throws MatrixException
     */
    public ArrayList<String> getInstNames(Context context) throws MatrixException
    {
        // Returns an empty list rather than null, so callers can iterate it without a check.
        return new ArrayList<String>();
    }
        
    
    /**
     * get parent
     * @param context
     * @return IPLMDictionaryM1RelationClass
     * @throws MatrixException
     */
    public IPLMDictionaryM1RelationClass getParent( Context context ) throws MatrixException
    {
        _tracer.trace(5,"getParent : Using ADK and retrieve first Element for '"+getName()+"'");
        List<String> parents = _relation.getParents(context);
        
        if (parents.isEmpty())
        {
            return null;
        }
        else
        {
            // Only the first parent returned is used. Extra parents are reported on standard
            // output and otherwise ignored.
            if (parents.size() > 1)
                System.out.println("WARNING IPLMDictionaryM1RelationClass getParent : "+parents.size()+" parents for '"+getName()+"'");

            String parentName =  parents.iterator().next();
            
            // Each call opens the parent type and builds a new wrapper that shares this dictionary
            // and tracer. Nothing is cached, so walking up the chain repeats the database access
            // at every level.
            RelationshipType parentType = new RelationshipType(parentName);
            parentType.open(context,true);
            
            return new IPLMDictionaryM1RelationClass(_dico,parentType,_tracer,null); 
        }
    }

    
    /**
     * is abstract
     * @param context
     * @return boolean
     * @throws MatrixException
     */
    public boolean isAbstract(Context context) throws MatrixException
    {
        return _relation.isAbstract(context);
    }
    
    
    
    /**
     * get all subtypes of current type
     * @param context
     * @param notInterfaceFilter
     * @return List<IPLMDictionaryEntityItf> subtypes
     * @throws MatrixException
     */
    public List<IPLMDictionaryEntityItf> getSubTypes(Context context, boolean notInterfaceFilter) throws MatrixException
    {
        _tracer.trace(5,"getSubTypes : Using ADK");
        List<IPLMDictionaryEntityItf> res = new ArrayList<IPLMDictionaryEntityItf>();

        // Returns direct children only, with no recursion. The filter flag does not affect the
        // result.
        List <RelationshipType> childs = _relation.getChildren(context);
        for(Iterator<RelationshipType> it = childs.iterator();it.hasNext();)
        {
            RelationshipType aChildRelationType = it.next();
            IPLMDictionaryM1RelationClass aChildRRelationClass = new IPLMDictionaryM1RelationClass(_dico,aChildRelationType, _tracer,null);
            res.add(aChildRRelationClass);
        }

        return res;
    }

    
    /**
     * get Vault, not used for relation class
     * @param context
     * @return IPLMDictionaryVault
     * @throws MatrixException
     */
    public IPLMDictionaryVault getVault(Context context) throws MatrixException
    {
        _tracer.trace(5,"getVault : Not Yet Implemented");
        return null;
    }
    
    
    /**
     * get policy, not used for relation class
     * @param context
     * @return policy list
     * @throws MatrixException
     */
    public List<IPLMDictionaryPolicy> getPolicies(Context context) throws MatrixException
    {
        _tracer.trace(5,"getPolicies : Not Yet Implemented");
        return null;
    }
    
    
    
    /**
     * get attribute name of owner
     * @return String
     */
    public String getOwnerAttributeName()
    {
        return "owner";
    }
    

    
    /**
     * get attribute name of organization
     * @return String
     */
    public String getOrganizationAttributeName()
    {
        return "organization";
    }

    
    /**
     * get attribute name of Project
     * @return String
     */
    public String getProjectAttributeName()
    {
        return "project";
    }
    

    /**
     * get attribute name of revision
     * @return String
     */
    public String getRevisionAttributeName()
    {
        return "revision";
    }
    

    /**
     * get name of maturity attribute, not used for relation class 
     * @return
     */
    public String getMaturityAttributeName()
    {
        return null;
    }

    
    
    /**
     * get attribute name of originated
     * @return
     */
    public String getCreateDateAttributeName()
    {
        return "originated";
    }
    
    

    
    /**
     * get attribute name of modified
     * @return
     */
    public String getModificationAttributeName()
    {
        return "modified";
    }
    


    /**
     * get attribute name for is reserved, not used for relation class
     * @return
     */
    public String getReservedAttributeName()
    {
        return "reserved";
    } 
    
    
    /**
     * get attribute name of Reserved By, not used for relation class
     * @return
     */
    public String getReservedByAttributeName()
    {
        return "reservedby";
    } 
    
       
    
    /**
     * get all volatiles attributes of a relation class
     * @param context
     * @return List<IPLMDictionaryVolatileItf>
     * @throws MatrixException
     */
    public List<IPLMDictionaryVolatileItf> getVolatiles(Context context) throws MatrixException
    {
        List<IPLMDictionaryVolatileItf> res = new ArrayList<IPLMDictionaryVolatileItf>();
        res.addAll(_m1Attributes.getVolatiles(context));

        // Volatiles of the interface for this relation are appended after the attribute ones. A
        // relation with no such interface gets only the attribute volatiles.
        IPLMDictionaryInterfaceItf aDesktopItf = getVolatileItf(_dico, context, getName(),"Relation");
        
        if (aDesktopItf != null)
            res.addAll(aDesktopItf.getVolatiles(context,false));
        
        return res; 
    }
    
   
    /**
     * get all volatiles attributes of a relation class
     * @param context
     * @param isInherited consider inherited attributes
     * @return List<IPLMDictionaryVolatileItf>
     * @throws MatrixException
     */
    public List<IPLMDictionaryVolatileItf> getVolatiles(Context context, boolean isInherited) throws MatrixException
    {
        IPLMDictionaryHelper.checkNotNull(context, isInherited);
        List<IPLMDictionaryVolatileItf> res = new ArrayList<IPLMDictionaryVolatileItf>();
    
        // Volatiles of the ancestors come first, starting with the nearest parent, and the
        // relation's own volatiles are appended last. Each step opens the parent again.
        if (isInherited)    // Collect from Parent
        {
            IPLMDictionaryM1RelationClass aCurrentType = getParent(context);
            while (aCurrentType != null)
            {
                res.addAll(aCurrentType.getVolatiles(context));
                aCurrentType = aCurrentType.getParent(context);            
            }         
        }
        res.addAll(getVolatiles(context));
        
        return res;  
    }
    
    
    /**
     * get a specific volatile attribute of  a relation class
     * @param context
     * @param apath, attribute path
     * @return IPLMDictionaryVolatileItf, null if not found
     * @throws MatrixException
     */
    public IPLMDictionaryVolatileItf getVolatile(Context context, String apath) throws MatrixException
    {
        IPLMDictionaryVolatileItf res = _m1Attributes.getVolatile(context, apath);
        if (res == null)
        {
            // The interface is consulted only when the attributes give no match, so an attribute
            // volatile hides an interface volatile with the same path.
            IPLMDictionaryInterfaceItf aDesktopItf = getVolatileItf(_dico, context, getName(),"Relation");
            if (aDesktopItf != null)
                res = aDesktopItf.getVolatile(context, apath);
        }
        
        return res;       
    }
    
    
    
    /**
     * get the name of current relation class
     * @return String, relation class name
     */
    public String getName()
    {
        return _relation.getName();
    }


    /**
     * get the EKL name of the relation class
     * @return String
     */
    public String getEKLName(Context context)
    {
        IPLMDictionaryMqlCommand command = new IPLMDictionaryMqlCommand();
        IPLMDictionaryRelationClassItf aRelationType = new IPLMDictionaryM1RelationClass(_dico,_relation, _tracer,command);
        String prefixe ="";
        try {
        // Any non-null value of OptionalRelationPrefix, even an empty one, adds the "Relation."
        // prefix, e.g. "Foo" becomes "Relation.Foo". A MatrixException is printed and the bare
        // name is returned, so callers never see it.
        String result = aRelationType.getPropertyValue(context,"OptionalRelationPrefix");
        
        if(result!= null)
            prefixe= "Relation.";
       
        }  catch (MatrixException exception) {
            prefixe = "";
            exception.printStackTrace();
        }
        
        return prefixe+_relation.getName();
    }

    /**
     * get the name of cestamp attribute
     * @return String
     */
    public String getCestampAttributeName()
    {
        return  "cestamp";
    }
    
    
    /**
     * is IPLMDictionary Class Of Objet
     * @return boolean = false for relation class
     */
    public boolean isIPLMDictionaryClass()
    {
        return false;
    }
    
    
    /**
     * is IPLMDictionary Interface
     * @return boolean = false for relation class
     */
    public boolean isIPLMDictionaryInterface()
    {
        return false;
    }


    /**
     * is IPLMDictionary Interface
     * @return boolean = true for relation class
     */
    public boolean isIPLMDictionaryRelationClass()
    {
        return true;
    }


    /**
     * @throws MatrixException 
     * get if the relation Class is Specializable  
     * @return boolean
     */
    public boolean isSpecializable(Context context) throws MatrixException
    {
        // Checks the relation's own property only. Matching is case-sensitive, so "yes" or "true"
        // answer false.
        String specializable = getPropertyValue(context,"Specializable");

        if (specializable!=null && (specializable.equals("Yes") || specializable.equals("TRUE")) )
            return true;
        else
            return false;
    }

    
    /**
     * is Specializable or extensible
     * 
     * @return boolean
     * @throws MatrixException
     */
    public boolean isSpecializableOrExtensible(Context context) throws MatrixException
    {
        boolean returned = false;

        List<IPLMDictionaryProperty> properties = this.getProperties(context);
        String propertyName = "";
        String propertyValue = "";

        // Returns true on the first property named Specializable or CustomerExtensible whose value
        // is exactly "TRUE" or "Yes". Parents are not consulted.
        for (IPLMDictionaryProperty property: properties)
        {
            propertyName = property.getPropertyName();
            propertyValue = property.getPropertyValue();

            if (   (   propertyName.equals("Specializable")
                    || propertyName.equals("CustomerExtensible")
            )
            && (   propertyValue.equals("TRUE")
                    ||propertyValue.equals("Yes")))
            {
                returned = true;
                break;
            }
        }
        return returned;
    }

    
    
    /**
     * get persistent name of relation class
     * @return String
     */
    public String getPersistentName()
    {
        // Need to remove the relation. prefix from relations name  
        String STR_PREFIXE_RELATION = "Relation";  
        // Only a leading "Relation." is removed. "Relation.Foo" gives "Foo", with 8 + 1 = 9
        // characters cut, while "MyRelation.Foo" is returned unchanged.
        if (getName().indexOf(STR_PREFIXE_RELATION+".") == 0) 
            return getName().substring(STR_PREFIXE_RELATION.length() + 1); 
        else
            return getName();
    }


    /**
     * check if current type is kind off specific type
     * @param context      context use 
     *                     type that we check
     * @return boolean
     * @throws MatrixException        
     */
    public boolean isKindOf(Context context, String aDesktopRelType) throws MatrixException
    {
        // Names are compared exactly and are case-sensitive. A match on the direct parent answers
        // without another parent lookup; otherwise the check recurses up the chain until a root
        // answers false.
        if (aDesktopRelType.equals(getName())) return true;  // Same type check
        
        IPLMDictionaryEntityItf aParent = getParent(context);
        if ( aParent == null ) return false;
        if ( aParent.getName().equals(aDesktopRelType)) return true;  // Direct Parent
        return aParent.isKindOf(context, aDesktopRelType);  // Recursive Inheritance
    }
    


    /**
     * check if a specific method is supported
     * @param context
     * @param method, method name to check
     * @return boolean
     * @throws MatrixException
     */
    public boolean supportsCustomEvent(Context context,
            String method) throws MatrixException
    {
        // Unlike getUserExitImplName, "None" is case-sensitive here. A non-empty value means the
        // event is supported. A null or empty value falls through to the parent chain, and a root
        // with no value answers false.
        String stValue = getPropertyValue(context,IPLMDictionaryStaticMOne.convertMethodToProperty(method));
        if (stValue!=null)  
        {
            if (stValue.compareTo("None") ==0) return false;
            if (stValue.length()>0) return true;
        }

        IPLMDictionaryM1RelationClass pRelType = getParent(context);
        if (pRelType == null) return false;
        return pRelType.supportsCustomEvent(context,method);
    }
    
    
    
    /**
     * get package name of current relation type
     * @param context
     * @return String
     * @throws MatrixException
     */
    public String getPackageName(Context context) throws MatrixException
    {
        IPLMDictionaryMqlCommand command= new IPLMDictionaryMqlCommand();
        command.append("print relation '").append(getName());
        command.append("' select package dump;");
        
        // The raw output of the print command is returned as the package name.
        String resultOfThePackage = command.mql(context);
               
        return resultOfThePackage;
    }
    

    /**
     * get sub Relations
     * @param context
     * @return List<IPLMDictionaryRelationClassItf> sub relations
     * @throws MatrixException
     */
    public List<IPLMDictionaryRelationClassItf> getSubRelations(Context context, boolean isRecurse) throws MatrixException
    {
        List<IPLMDictionaryRelationClassItf> res = new ArrayList<IPLMDictionaryRelationClassItf>();

        List <RelationshipType> childs = _relation.getChildren(context);
        for(Iterator<RelationshipType> it = childs.iterator();it.hasNext();)
        {
            RelationshipType aChildRelationType = it.next();
            IPLMDictionaryM1RelationClass aChildRRelationClass = new IPLMDictionaryM1RelationClass(_dico,aChildRelationType, _tracer,null);
            res.add(aChildRRelationClass);
        }
        
        List<IPLMDictionaryRelationClassItf> subSubRels = new ArrayList<IPLMDictionaryRelationClassItf>();
        // Direct children come first, then all deeper descendants are appended after them. For
        // example, A with children B and C, where B has child D, gives [B, C, D].
        if(isRecurse)
        {
        	for(IPLMDictionaryRelationClassItf current: res)
        	{
        		subSubRels.addAll(current.getSubRelations(context, true));
        	}
        }
        
        res.addAll(subSubRels);

        return res;
    }


    /**
     * check if type is custo
     * @param context
     * @return boolean
     * @throws MatrixException
     */
    public boolean isCusto(Context context) throws MatrixException
    {
        String packageName = getPackageName(context);
        // A missing or empty package name answers false without building a package.
        if (packageName != null && packageName.length() > 0 )
        {
            IPLMDictionaryM1Dictionary dequadra = new IPLMDictionaryM1Dictionary(null);
            IPLMDictionaryM1Package iplmdmp = new IPLMDictionaryM1Package(dequadra,packageName, new IPLMDictionaryMqlCommand());
            if (iplmdmp!=null)
                return iplmdmp.isCusto(context);
         }

        return false;        
    }

    
    /**
     * is type extensible
     * 
     * @param context
     * @return
     * @throws MatrixException
     */
    public boolean isExtensible(Context context) throws MatrixException
    {        
        boolean returned = false;

        String stValue = getPropertyValue(context, "CustomerExtensible");
        // A null or empty value defers to the parent. Any other value that is not exactly "Yes" or
        // "TRUE" answers false without asking the parent.
        if ( null != stValue && !stValue.isEmpty())
        {
            if ( stValue.equals("Yes") || stValue.equals("TRUE") ) returned = true;
        }
        else
        {
        	// not declared here, ask the parent
        	IPLMDictionaryRelationClassItf aParent = getParent(context);
        	if (null != aParent)
        	{
            	returned = aParent.isExtensible(context);
        	}
        }
        return returned;        
    }

    
    /**
     * check if current type, kind of plm core instance, otherwise its cbp type
     * @param context
     * @return
     * @throws MatrixException
     */
    public IPLMDictionaryCoreType getCoreType(Context context ) throws MatrixException
    {
        // The core type is resolved once per tenant and relation name and kept for the life of the
        // class. Later calls return the stored value without walking the hierarchy again.
        String typename = getName();
        // The key joins the tenant and the relation name, e.g. tenant "T1" and relation "Rel" give
        // "T1_Rel", so the same relation name is classified separately for each tenant.
        String key = context.getTenant()+"_"+typename;
        IPLMDictionaryCoreType aInstanceType = _caches._dejaVuRelCT.get(key);
        // A hit returns at once. The braced block below runs only on a miss, where it computes and
        // stores the result. Nothing in this class removes entries, so a stored key keeps its
        // first answer.
        if ( aInstanceType != null ) return aInstanceType;
        {
            IPLMDictionaryHelper.checkNotNull(context);
            // The order of the checks matters. A relation that descends from both PLMCoreInstance
            // and PLMCoreRepInstance is reported as PLMCoreInstance, and one that descends from
            // neither is CBPType.
            if (isKindOf(context, "PLMCoreInstance")) aInstanceType = IPLMDictionaryCoreType.PLMCoreInstance;
            else if (isKindOf(context, "PLMCoreRepInstance")) aInstanceType=IPLMDictionaryCoreType.PLMCoreRepInstance;
            else aInstanceType = IPLMDictionaryCoreType.CBPType;
            _caches._dejaVuRelCT.put(key, aInstanceType);
        }
        return aInstanceType;
    }

	@Override
	public boolean fromFileDico() {
		// dedicated to EKL and M1 types
		return false;
	}

	
	@Override
	public boolean isOOTB(Context context) throws matrix.util.MatrixException {
		boolean isOOTB = false;
		
		String packageName = getPackageName(context);
		IPLMDictionaryM1Package iplmdm1p = getPackageProtected(_dico, context, packageName);
		// OOTB means the package resolves and its type is Top. An unresolved package answers
		// false.
		if (   iplmdm1p != null
			&& iplmdm1p.getPackageType(context) == IPLMDictionaryPackageType.Top)
		{
			isOOTB = true;
		}		
		return isOOTB;
 	}


	/*
	* checks if current type is a Specialization or not: its package must be a "Specialization" package
	* and one of its ancestors (parent, parent's parent, etc.) must be OOTB.
	*/
	@Override
	public boolean isSpecialization(Context context) throws matrix.util.MatrixException {
		boolean isSpecialization = false;
		
        String packageName = getPackageName(context);
		IPLMDictionaryM1Package iplmdmp = getPackageProtected(_dico, context, packageName);
    	// Both conditions are required: the package type must be Specialization, and some strict
    	// ancestor must be OOTB. The relation's own OOTB status is not checked, so a root relation
    	// is never a specialization.
    	if (iplmdmp == null || iplmdmp.getPackageType(context) != IPLMDictionaryPackageType.Specialization)
    	{
        	return false;    		
    	}
		
    	IPLMDictionaryRelationClassItf pRelationType = getParent(context);
		// Walks up through first parents until an OOTB ancestor is found or the chain ends.
		while (pRelationType != null) 
		{
			if (pRelationType.isOOTB(context) == true)
			{
				isSpecialization = true;
				break;
			}
			else // get its ancestor into the tree for checking the same on it 
			{
				pRelationType = (IPLMDictionaryRelationClassItf) pRelationType.getParent(context);
			}		
		}		
		return isSpecialization;
	}

	
    /**
     * get all extending interfaces of a relation type
     * 
     * @param context
     * @param isInherited
     * @return
     * @throws MatrixException
     */
	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context,
			boolean isInherited) throws MatrixException {
		
		return getExtendingInterfaces(_dico,context,getName(),"relationship",isInherited,_tracer);	
	}
	
	/**
     * get all extending interfaces of a relation type
     * 
     * @param context
     * @param isInherited
     * @param withParents
     * @param withSubtypes
     * @return
     * @throws MatrixException
     */
	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(
			Context context, boolean isInherited, boolean withParents, boolean withSubtypes) throws MatrixException 
	{	
		return getExtendingInterfaces(_dico,context,getName(),"relationship",isInherited,_tracer,withParents, withSubtypes);
	}
	
	/**
	 * get all extending interfaces of a relation type
	 * @param context
	 * @param isInherited
	 * @param withParents
	 * @param withSubtypes
	 * @param depth
	 * 
	 * @return
	 * @throws MatrixException
	 */
	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean isInherited, boolean withParents, boolean withSubtypes,
																  int  depth) throws MatrixException
	{
		return getExtendingInterfaces(_dico,context,getName(),"relationship",isInherited,_tracer,withParents,withSubtypes, depth);
	}

	/**
	 * check if contextkey is set to current type
	 * 
	 * @param context
	 * @return
	 * @throws MatrixException
	 */
	@Override
	public boolean hasContextKeyAttribute(Context context) throws MatrixException
	{
	    return false;
	}

	/**
	 * get attribute contextkey
	 * 
	 * @param context
	 * @return
	 * @throws MatrixException
	 */
	@Override
	public IPLMDictionaryAttributeItf getContextKeyAttribute(Context context) throws MatrixException
	{
	    return null;
	}

	/**
	 * 3DXMLExposed property
	 * 
	 * @param context
	 * @return
	 * @throws MatrixException
	 */
	@Override
	public String getXMLExposition(Context context) throws MatrixException
	{
	    _tracer.trace(5,"getXMLExposition() : Using mql command and read Property");
	    return getPropertyValue(context, "3DXMLExposed");
	}


    @Override
    public String getUserExitImplName(Context context, String aToolkitId) throws MatrixException {
        
        String returnValue = getPropertyValue( context, aToolkitId );
        
        // A property value "None" means no implementation, without looking at the parent
        if( returnValue != null && returnValue.equalsIgnoreCase("None") ) return null;
        
        IPLMDictionaryM1RelationClass pTypeParent = getParent(context);
        if( returnValue == null && pTypeParent != null ) returnValue =  pTypeParent.getUserExitImplName(context, aToolkitId);
        
        return returnValue;
    }


    @Override
    public String getDisciplineTypeName(String rSelectString) throws MatrixException
    {
        return getName();
    }
    
    
    /**
     * get if the relation Class is extensible or not
     * ecxept here we do not look for parents extensibility.
     * To be use on leaf nodes
     * 
     * @return boolean true if extensible
     */
    public boolean isExtensibleDeclared(Context context) throws MatrixException
    {
    	// Reads only this relation's own property and never the parents', unlike isExtensible.
    	String stValue = getPropertyValue(context,"CustomerExtensible");
		if(stValue == null) return false; 
		if (!stValue.equals("Yes") && !stValue.equals("TRUE")) return false; 
		return true;
    }

	/**
	 * check if the type is a V2 ie is not from custo or is a specialization of custo
	 * 
	 * @return
	 * @throws MatrixException
	 */
	@Override
	public boolean isV2Type(Context context) throws MatrixException {
		boolean isV2Type = true;

		IPLMDictionaryM1Package pck = null;
		String packageName = this.getPackageName(context);
		pck = getPackageProtected(_dico, context, packageName);		

		// A relation whose package cannot be resolved is treated as V2, and only a trace records
		// it.
		if(pck == null) {
			this._tracer.trace(5,"isV2Type() : Warning, no package found for type " + this.getName());
		} else {
			// Non-custo packages, and custo packages that are specialization or deployment
			// packages, count as V2 unless their package type is Custo. A plain custo package is
			// never V2.
			if (!pck.isCusto(context) || pck.isSpecializationPackage(context) || pck.isDeploymentPackage(context))
			{
				isV2Type = pck.getPackageType(context) != IPLMDictionaryPackageType.Custo;
			}
			else
			{
				isV2Type = false;				
			}
		}

		return isV2Type;	
	}

	/*
	* getPathTypes
	* 
	* @param context
	* @return List<IPLMDictionaryPathTypeItf>
	* @throws MatrixException
	*/
	public List<IPLMDictionaryPathTypeItf> getPathTypes(Context context) throws MatrixException {
		List<IPLMDictionaryPathTypeItf> pathTypes = new ArrayList<IPLMDictionaryPathTypeItf>();

		List<String> pathTypeNames = getPathTypeNames(context);
		IPLMDictionaryPathTypeItf pathType = null;
		for (String pathTypeName : pathTypeNames) {
			// Names the dictionary does not resolve are dropped, so the result can be shorter than
			// the printed list.
			pathType = _dico.getPathType(context, pathTypeName);	
			if (pathType != null)  pathTypes.add(pathType);		
		}	

		return pathTypes;
	}
	
	/*
	* getPathTypeNames
	* 
	* @param context
	* @return List<String> 
	* @throws MatrixException
	*/
	private List<String> getPathTypeNames(Context context) throws MatrixException {
    	List<String> pathTypeNames = new ArrayList<String>();

		IPLMDictionaryMqlCommand aCmd = new IPLMDictionaryMqlCommand();

		String relationshipTypeName = this.getName();
		aCmd.append("print relationship '").append(relationshipTypeName);
		aCmd.append("';");
		String output = aCmd.mql(context);
	    // The printed definition is read line by line. Only the first line that starts with
	    // "pathtype " is used, and the scan stops at the first line that starts with "property",
	    // so a pathtype line after the properties is never seen.
	    StringTokenizer tokenizer = new StringTokenizer(output,"\n");	
		
	    // scan the printed definition for the "pathtype" line, stop at the properties
	    String pathtypes = "pathtype ";
	    String pathTypeList = "";
    	while(tokenizer.hasMoreTokens())
    	{
    		String token = tokenizer.nextToken().trim();
    		if(token.startsWith(pathtypes))
    		{
    			pathTypeList = token.substring(pathtypes.length()); 
    			// Names are split on commas and are not trimmed. For example, "pathtype A,B" gives
    			// ["A","B"], while "pathtype A, B" gives ["A"," B"]. If no line matches, the list
    			// is empty.
    			String [] tab = pathTypeList.split(","); 
    	    	for(int i=0;i<tab.length;i++)   	   		
    	    	{
    	    		pathTypeNames.add(tab[i]);	    	    		
    	    	}
    			break;
    		}
    		else
    		{
    			if(token.startsWith("property")) break;
    		}	
    	}           	
				
	    return pathTypeNames;		
	}

	/**
	 *
	 * not supported for a relation class
	 * 
	 * @param context
	 * @param isInherited
	 * @throws MatrixException, this function is only for Type
	 * @return boolean
	 */
	@Override
	public boolean isLowObjectCount(Context context, boolean isInherited) throws MatrixException {
		// Always throws for a relation class, whatever the flag.
		throw new MatrixException("<ERROR>: islowobjectCount function is only implemented for a Type.");
	}


	/**
	 *
	 * get the value of PublicResourceURI Custom property of Relations 
	 *
	 * @param context
	 * @return string (empty if not defined)
	 */
    @Override
    public String getPublicResourceURI(Context context) throws MatrixException {			
		String ret = "";
		String value = getPropertyValue(context, "PublicResourceURI");
		// A missing property gives an empty string, never null.
		if (value != null)  ret = value;		
		return ret;
    }

	/**
	 *
	 * is break Out
	 *
	 * @param context
	 * @return boolean
	 */
	@Override
	public boolean isMayBeAggregated(Context context, boolean isInherited) throws MatrixException {
		// always false for relation
		return false;
	}

	/**
	 *
	 * is break Out
	 *
	 * @param context
	 * @return boolean
	 */
	@Override
	public boolean isAggregated(Context context, boolean isInherited) throws MatrixException{
		// always false for relation
		return false;
	}
}
