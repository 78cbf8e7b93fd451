/*
 * Finds the interfaces that extend one dictionary entity (a type or a relation) by querying the
 * database with MQL and wrapping each match as a dictionary interface object. The
 * getExtendingInterfaces overloads fill in defaults and call getExtendingInterfacesJson. That
 * method builds a per-interface info map through buildExtendingInterfacesInfo, whose query filter
 * comes from getParentsHierarchy. It then filters the names by exposition, direct extension,
 * searchability and automatic flag. The info map and the resulting list are kept in instance
 * fields and reused while the four option flags stay the same, and getVolatileItf separately looks
 * up a single interface named *VolatileItf whose targeted-entities property names the entity.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryTracerItf;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import matrix.db.BusinessInterface;
import matrix.db.Context;
import matrix.db.Vault;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Entity
{
	// ====================================================================
	// PRIVATE MEMBERS
	// ====================================================================
	private Map<String, List<Map<String, String>>> mExtendingInterfacesInfo = null;
	/**
	 * Interfaces from the last computation; each call returns a copy of this list, so a caller can
	 * change its list without touching this cache.
	 */
	private List<IPLMDictionaryInterfaceItf> mExtendingInterfaces = new ArrayList<IPLMDictionaryInterfaceItf>();
	/**
	 * This field and the four below hold the options used for the cached result, and each call
	 * compares them with its own arguments to decide whether to recompute.
	 */
	private boolean mIncludingInheritance = false;
	private int mInterfaceType = 0;
	/**
	 * False until the first computation, which forces the first call to query.
	 */
	private boolean mComputed = false;
	private boolean mCheckSearchable = false;
	private boolean mExtensionPoint = false;
	
	// ====================================================================
	// HANDLER METIER
	// ====================================================================
	protected IPLMDictionaryM1Package getPackageProtected(IPLMDictionaryItf inDication, Context iContext,
			String inPackageName)
	{
		// Stays null, and is returned as null, when the package name is null or empty.
		IPLMDictionaryM1Package lReturnedM1Package = null;
		if (inPackageName != null && !inPackageName.isEmpty())
		{
			// Each call builds a fresh dictionary wrapper and MQL command; nothing is cached here.
			IPLMDictionaryM1Dictionary lUsedDictionary = new IPLMDictionaryM1Dictionary(inDication);
			lReturnedM1Package = new IPLMDictionaryM1Package(lUsedDictionary, inPackageName,
                                                             new IPLMDictionaryMqlCommand());
		}
		return lReturnedM1Package;
	}

	public IPLMDictionaryInterfaceItf getVolatileItf(IPLMDictionaryItf inDictionary, Context iContext,
			String inEntityName, String inEntityNature)
			throws MatrixException
	{
		IPLMDictionaryInterfaceItf lReturnedInterface = null;
		// A null dictionary or an empty name yields null without running any query, and the nature
		// is only checked after this test.
		if (inDictionary == null || inEntityName == null || inEntityName.isEmpty())
		{
			return lReturnedInterface;
		}
        else if(inEntityNature.equals("Type") || inEntityNature.equals("Interface") || inEntityNature.equals("Relation"))
        {
            String lEntityName = inEntityName;
            
            // On cherche toutes les interface de nom *VolatileItf qui ont une propriété 'IsVolatile' égale à Yes
            IPLMDictionaryMqlCommand lMqlCommand = new IPLMDictionaryMqlCommand();
            // Each result line holds the interface name and its targeted-entity value, separated
            // by '|', with one line per interface.
            lMqlCommand.append("list interface *VolatileItf where 'property[IsVolatile].value==Yes' select name "
                               + "property[TargetedEntities].value dump '|';");
            String lMqlOutput = lMqlCommand.mql(iContext);
            
            //On parcourt les résultats de la recherche
            StringTokenizer lTokenizedMqlResultLines = null;
            lTokenizedMqlResultLines = new StringTokenizer(lMqlOutput, "\n");
            
            String lOutputBuffer = "";
            // On fixe le préfixe de type
            String lNatureprefix = inEntityNature + ".";
            String lSplitRegExp = "\\|"; // le sépérateur est |
            String lCurrentLine = "";
            while (lTokenizedMqlResultLines.hasMoreTokens())
            {
                lCurrentLine = lTokenizedMqlResultLines.nextToken();
                String lTokenizedMqlResultCells[] = lCurrentLine.split(lSplitRegExp);
                // Lines that do not split into exactly two cells are skipped, for example an empty
                // line or one with extra '|' separators.
                if (lTokenizedMqlResultCells.length == 2)
                {
                    // On vérifie que le second token de la ligne se rapporte à type, interface ou relation en fonction da la valeur
                    // de inEntityNature
                    lOutputBuffer = lTokenizedMqlResultCells[1].trim();
                    // Needs the nature prefix followed by the exact entity name: nature "Type"
                    // with entity "Part" matches only the value "Type.Part", and the comparison is
                    // case-sensitive.
                    if (lOutputBuffer.startsWith(lNatureprefix) && lOutputBuffer.substring(lNatureprefix.length()).equals(lEntityName))
                    {
                        //alors c'est une interface spécifique du M1, elle peut donc etre incluse
                    	lReturnedInterface = inDictionary.getInterface(iContext, lTokenizedMqlResultCells[0].trim());
                    }
                }
            }
        }
        else
        {
            // Any nature other than these three exact spellings ends here, so a lowercase "type"
            // is rejected.
            throw new MatrixException("getVolatileItf: entityNature argument must be one of Type, Interface or Relation");
        }
        return lReturnedInterface;

	}

	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(IPLMDictionaryItf inDictionary,
			Context iContext, String entityName,String entityNature, boolean includingInheritance, IPLMDictionaryTracerItf tracer)
			throws MatrixException
	{
		// Defaults are no searchable check, no extension-point filter and interface type 0.
		return getExtendingInterfaces(inDictionary,iContext, entityName,entityNature, includingInheritance, tracer, false,false);
	}

	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(IPLMDictionaryItf inDictionary,
			Context iContext, String entityName,String entityNature, boolean includingInheritance, IPLMDictionaryTracerItf tracer,
			boolean checkSearchable,boolean extensionPoint)
			throws MatrixException
	{
		// Interface type 0, like any value other than 1, means interfaces declared on "all" are
		// queried too and no automatic flag is read.
		return getExtendingInterfaces(inDictionary,iContext, entityName,entityNature, includingInheritance, tracer, checkSearchable,extensionPoint, 0);
	}

	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(IPLMDictionaryItf inDictionary,
			Context iContext, String entityName,String entityNature, boolean includingInheritance, IPLMDictionaryTracerItf tracer,
			boolean checkSearchable, boolean extensionPoint, int interfaceType)
			throws MatrixException
	{
		return getExtendingInterfacesJson(iContext,inDictionary,entityName,entityNature,includingInheritance,tracer,checkSearchable,extensionPoint, interfaceType);
	}

	/** Method to build the interfaces info map */
    private void buildExtendingInterfacesInfo(Context iContext, IPLMDictionaryItf inDictionary,
    		String inEntityName, String inEntityNature, int interfaceType) throws MatrixException
	{
		// Runs the query only when the map is null; getExtendingInterfacesJson sets it to null
		// before calling, so a call on a map that is already filled does nothing.
		if (mExtendingInterfacesInfo == null)
		{
			mExtendingInterfacesInfo = new HashMap<String, List<Map<String, String>>>();
			// Requête MQL

			String lMqlCommand = "list interface * where \"" + inEntityNature + " matchlist '" +
                                 getParentsHierarchy(iContext,inDictionary, inEntityName, inEntityNature, interfaceType) +
                                 "'','\" select name " +
                                 "package " + inEntityNature +
                                 " property dump json;";

			// A null or empty output leaves the map empty but not null, so the result is an empty
			// list.
			String lMqlOutput = MqlUtil.mqlCommand(iContext, false, lMqlCommand, false);

            if (lMqlOutput != null && !lMqlOutput.isEmpty())
			{
				JsonReader lJsonReader = Json.createReader(new StringReader(lMqlOutput));
				JsonArray lJsonArray = lJsonReader.readArray(); 
				Pattern lPatternValue = Pattern.compile("value");
				for (int i = 0; i < lJsonArray.size(); i++)
				{
					// Each array item wraps its selected values in a "selectdata" object.
					JsonObject lJsonObject = lJsonArray.getJsonObject(i).getJsonObject("selectdata");
					String lInterfaceName = lJsonObject.getString("name");
					JsonString lJsonPackage = lJsonObject.getJsonString("package");
					// Interfaces without a package value are left out of the map entirely.
					if (lJsonPackage != null)
					{
						// Each interface gets a list of three maps in fixed order: index 0 maps
						// name to package, index 1 maps each extended type or relation to the
						// interface name, and index 2 maps property name to value.
						// getExtendingInterfacesJson reads them by these indexes.
						List<Map<String, String>> lInterfaceInfo = new ArrayList<Map<String, String>>();
						mExtendingInterfacesInfo.put(lInterfaceName, lInterfaceInfo);

						// Package info
						Map<String, String> lPackageInfo = new HashMap<String, String>();
						lInterfaceInfo.add(lPackageInfo);
						lPackageInfo.put(lInterfaceName, lJsonPackage.getString());

						// Extending natures info
						Map<String, String> lExtendedNatureInfo = new HashMap<String, String>();
						lInterfaceInfo.add(lExtendedNatureInfo);
						try
						{
							// The nature may come back as a JSON array or as a single string;
							// getJsonArray on a string throws, and the catch then reads it as one
							// string.
							JsonArray lJsonExtendedNatures = lJsonObject.getJsonArray(inEntityNature);
							if (lJsonExtendedNatures != null)
								for (int j = 0; j < lJsonExtendedNatures.size(); j++)
									lExtendedNatureInfo.put(lJsonExtendedNatures.getString(j), lInterfaceName);
						}
						catch (Exception e)
						{
							lExtendedNatureInfo.put(lJsonObject.getString(inEntityNature), lInterfaceName);
						}

						// Properties info
						Map<String, String> lPropertiesInfo = new HashMap<String, String>();
						lInterfaceInfo.add(lPropertiesInfo);
						try
						{
							JsonArray lJsonProperties = lJsonObject.getJsonArray("property");
							if (lJsonProperties != null)
								for (int j = 0; j < lJsonProperties.size(); j++)
								{
									// Each property entry is split on the text "value":
									// "CustomerExposition value Programmer" gives key
									// "CustomerExposition" and value "Programmer", and an entry
									// without that text gets an empty value.
									String[] lPropertyInfo = lPatternValue.split(lJsonProperties.getString(j));
									lPropertiesInfo.put(lPropertyInfo[0].trim(), lPropertyInfo.length > 1 ? lPropertyInfo[1].trim() : "");
								}
						}
						catch (Exception e)
						{
							// Same single-string fallback as for the nature, covering an interface
							// with only one property.
							JsonString lJsonProperty = lJsonObject.getJsonString("property");
							if (lJsonProperty != null)
							{
								String[] lPropertyInfo = lPatternValue.split(lJsonProperty.getString());
								lPropertiesInfo.put(lPropertyInfo[0].trim(), lPropertyInfo.length > 1 ? lPropertyInfo[1].trim() : "");
							}
						}
					}
				}
			}
		} // Fin requête MQL
	}

	private String getParentsHierarchy(Context iContext, IPLMDictionaryItf inDictionary, String inEntityName,String inEntityNature, int interfaceType) throws MatrixException {
    	StringBuilder lHierarchyList = new StringBuilder();
        IPLMDictionaryEntityItf lEntityClass = null;
    	// Only the exact lowercase "type" selects the class lookup; any other nature, including
    	// "Type", walks the relation-class chain.
    	if (inEntityNature.equals("type"))
        {
           lEntityClass = inDictionary.getClass(iContext,inEntityName);
        }
        else
        {
           lEntityClass = inDictionary.getRelationClass(iContext,inEntityName);
        }
        IPLMDictionaryEntityItf lInEntityClass = null;
        
        // Walks from the entity up through getParent until it reaches null, so the list starts
        // with the entity itself: Part with parent Base gives "Part,Base,".
        while (lEntityClass != null)
        {
            lInEntityClass = lEntityClass;
            lHierarchyList.append(lInEntityClass.getName()).append(",");
            lEntityClass = lInEntityClass.getParent(iContext);
        }
        boolean lIsAll = interfaceType == 1;
        lIsAll = !lIsAll;
        // For any interface type other than 1, "all" is appended after the trailing comma, giving
        // "Part,Base,all"; for type 1 the comma is dropped instead, giving "Part,Base". An unknown
        // entity yields just "all" or an empty string.
        if (lIsAll)
        {
        	lHierarchyList.append("all");
        }
        else
        {
        	// On enlève la virgule en trop
        	int i = lHierarchyList.length();
        	if (i > 0)
        	{
        		lHierarchyList.delete(i - 1, i);
        	}
        }
    	return lHierarchyList.toString();
    }

	/** Method to get the list of interfaces extending an entity and to build the interfaces info map, json version */
	private List<IPLMDictionaryInterfaceItf> getExtendingInterfacesJson(Context iContext, IPLMDictionaryItf inDictionary,
			String inEntityName, String inEntityNature,boolean includingInheritance, IPLMDictionaryTracerItf tracer,
			boolean checkSearchable, boolean iExtensionPoint,int interfaceType) throws MatrixException
	{
	    // The tracer is called unconditionally, here and at the end, before any other check.
	    tracer.trace("Start getExtendingInterfacesJson for " + inEntityNature + " " +inEntityName);
	    long start = System.currentTimeMillis();
	    
        // Recomputes only on the first call or when one of the four options differs from the last
        // call. Entity name and nature are not compared, so a later call on the same instance with
        // the same options returns the earlier list.
        if (!mComputed || mIncludingInheritance != includingInheritance || mInterfaceType != interfaceType
                || mCheckSearchable != checkSearchable || mExtensionPoint != iExtensionPoint)
        {
            mComputed = true;
            mIncludingInheritance = includingInheritance;
            mInterfaceType = interfaceType;
            mCheckSearchable = checkSearchable;
            mExtensionPoint = iExtensionPoint;
            mExtendingInterfaces.clear();
            // Setting the map to null forces buildExtendingInterfacesInfo to query again.
            mExtendingInterfacesInfo = null;
            buildExtendingInterfacesInfo(iContext,inDictionary, inEntityName,inEntityNature,interfaceType);
            IPLMDictionaryInterfaceItf lInterface = null;
            IPLMDictionaryEntityItf lEntityClassOrRelation = null;
            boolean lIsAutomatic = false;
            boolean lIsSearchable = true;
            boolean lVisit = interfaceType == 1;
            lVisit = !lVisit;
            // Names are copied into a separate list so they can be removed while iterating without
            // changing the info map.
            List<String> lInterfaceNames = new ArrayList<String>(mExtendingInterfacesInfo.keySet());
            Iterator<String> lInterfaceNamesIterator = lInterfaceNames.iterator();
            String lInterfaceName;
            while (lInterfaceNamesIterator.hasNext())
            {
                lInterfaceName = lInterfaceNamesIterator.next();
                boolean lMustBeRemoved = false;
                // In extension-point mode, only interfaces whose CustomerExposition property is
                // exactly "Programmer" are kept.
                if (iExtensionPoint)
                {
                    Map<String, String> lPropertiesInfo = mExtendingInterfacesInfo.get(lInterfaceName).get(2);
                    if (lPropertiesInfo == null)
                    {
                        lInterfaceNamesIterator.remove();
                        lMustBeRemoved = true;
                    }
                    else
                    {
                        String lCustomerExpo = lPropertiesInfo.get("CustomerExposition");
                        if (lCustomerExpo == null || !lCustomerExpo.equals("Programmer"))
                        {
                            lInterfaceNamesIterator.remove();
                            lMustBeRemoved = true;
                        }
                    }
                }
                if (!lMustBeRemoved)
                {
                    // Without inheritance, an interface stays only if it names the entity itself;
                    // interfaces found through an ancestor or through "all" are removed.
                    if (!includingInheritance)
                    {
                        Map<String, String> lExtendedNatures = mExtendingInterfacesInfo.get(lInterfaceName).get(1);
                        if (!lExtendedNatures.containsKey(inEntityName))
                        {
                            lInterfaceNamesIterator.remove();
                            lMustBeRemoved = true;
                        }
                    }
                }
            }
            for (int i =0;i< lInterfaceNames.size();i++)
            {
                lInterfaceName = lInterfaceNames.get(i);
               
                // Searchability is only read when both flags are set: an IPML.Searchable value of
                // "No" skips the interface, and any other or missing value keeps it.
                if (iExtensionPoint && checkSearchable)
                {
                    lIsSearchable = true;
                    Map<String, String> lPropertiesInfo = mExtendingInterfacesInfo.get(lInterfaceName).get(2);
                    String lCustomerExpo = lPropertiesInfo.get("IPML.Searchable");
                    if (lCustomerExpo != null && lCustomerExpo.equals("No"))
                    {
                        lIsSearchable = false;
                    }
                }
                // For interface type 1, an interface is automatic when IPML.Automatic is present
                // and not "No"; for other types the flag stays false.
                if (interfaceType == 1)
                {
                    lIsAutomatic = false;
                    Map<String, String> lPropertiesInfo = mExtendingInterfacesInfo.get(lInterfaceName).get(2);
                    String lCustomerAuto = lPropertiesInfo.get("IPML.Automatic");
                    if (lCustomerAuto != null && !lCustomerAuto.equals("No"))
                    {
                        lIsAutomatic = true;
                    }
                }
                if (lIsSearchable)
                {
                    // Each kept interface is opened by name in a vault with an empty name, which
                    // costs one database call per interface.
                    Vault lVault = new Vault("");
                    BusinessInterface lBusinessInterface = new BusinessInterface(lInterfaceName, lVault);
                    lBusinessInterface.open(iContext, true);
                    // Passes 1 for an automatic interface and -1 for any other.
                    lInterface = new IPLMDictionaryM1Interface(inDictionary, lBusinessInterface,lIsAutomatic ? 1 : -1);
                    if (lInterface != null)
                    {
                        mExtendingInterfaces.add(lInterface);
                    }
                }
            }
        }
        long end = System.currentTimeMillis();
        // The count reported is the size of the cached list, including on calls that reuse the
        // cache.
        tracer.trace("End of getExtendingInterfacesJson for " + inEntityName + " found " +mExtendingInterfaces.size() +" interfaces in " +(end-start)+" ms");
		return new ArrayList<IPLMDictionaryInterfaceItf>(mExtendingInterfaces);
	}


}
