/*
 * Builds the attribute and volatile-attribute wrappers for one type, path type, interface or
 * relationship. Each public constructor fixes an MQL "print <kind> '<name>'" prefix, and every
 * query in the class extends that prefix. getList reads attribute names and their owners in one
 * query, pairs them, opens a wrapper for each, and splits the result on whether the attribute
 * carries an AccessMode property: those without it are returned as plain attributes, and those
 * with it are turned into volatiles. Volatiles are found by name in the database attribute-type
 * list, which each instance loads on first need and then reuses. Single-name lookups first resolve
 * a logical name to its stored full name through getAttDBName.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.AttributeType;
import matrix.db.AttributeTypeList;
import matrix.db.BusinessInterface;
import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.PathType;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Attributes {
	// ------------------------------------------------------------------------------------------------------------
	// private data:
	// ------------
	// ------------------------------------------------------------------------------------------------------------
	private String _start;
	/**
	 * Loaded lazily by the retrieveVolatile overloads and kept for the life of this instance;
	 * later calls scan the same list without querying again.
	 */
	private AttributeTypeList _volatileList             = null;
	/**
	 * Names listed here contain a dot but are global attributes, so retrieveM1Attribute must not
	 * mark them local; only key presence matters, and the value is never read.
	 */
	private static final Map<String, Integer> _mapGlobalAttributesWithDottedName = Stream.of(new Object[][] { 
		{ "U.S. State of Origin Code", 0 },
	}).collect(Collectors.toMap(data -> (String) data[0], data -> (Integer) data[1]));

	// ------------------------------------------------------------------------------------------------------------
	// Public methods
	// -------------
	// ------------------------------------------------------------------------------------------------------------
	private IPLMDictionaryM1Attributes(String i_key, String i_name) {
		// Every query appends its select clause to this prefix, for example "print type 'Part' "
		// followed by "select ... dump".
		_start = "print " + i_key + " '" + i_name + "' ";
	}
	public IPLMDictionaryM1Attributes(BusinessType i_businessType) {
		this("type", i_businessType.getName());
	}
	public IPLMDictionaryM1Attributes(PathType i_pathType) {
		this("pathtype", i_pathType.getName());
	}
	public IPLMDictionaryM1Attributes(BusinessInterface i_businessInterface) {
		this("interface", i_businessInterface.getName());
	}
	public IPLMDictionaryM1Attributes(RelationshipType i_relation) {
		// Relationships are printed with the "relation" keyword.
		this("relation", i_relation.getName());
	}
	// ------------------------------------------------------------------------------------------------------------
	public List<IPLMDictionaryAttributeItf> getInheritedAttributes(Context iContext) throws MatrixException {
		// Inherited attributes without an AccessMode property; the false flag selects plain
		// attributes rather than volatiles.
		return getList(iContext, true, false);
	}
	// ------------------------------------------------------------------------------------------------------------
	public List<IPLMDictionaryAttributeItf> getAttributes(Context iContext) throws MatrixException {
		// Only attributes declared directly on this object, excluding any that carry AccessMode.
		return getList(iContext, false, false);
	}
	// ------------------------------------------------------------------------------------------------------------
	public List<IPLMDictionaryVolatileItf> getVolatiles(Context iContext)  throws MatrixException {
		// Only volatiles declared directly on this object; getInheritedVolatiles covers inherited
		// ones.
		return getListVolatiles(iContext, false);
	}
	// ------------------------------------------------------------------------------------------------------------
	private List<IPLMDictionaryAttributeItf> getList(Context iContext, boolean i_inherited, boolean i_eliminates) throws MatrixException {
		// Selection des noms d'attributs et de leurs owners (eTypeName)
		String attributs = i_inherited ? "attribute.name attribute.owner" : "immediateattribute.name immediateattribute.owner";
		// The first map holds each attribute's position and its final name, short or
		// owner-qualified; the second maps that final name back to the short name, so the two
		// differ only for attributes that have an owner.
		HashMap<Integer, String> hashAttributesName = new HashMap<Integer, String>();
		HashMap<String, String> hashAttributesNameRef = new HashMap<String, String>();
		// One query dumps all names first and then all owners, separated by "|", so the token list
		// is the names followed by the owners in the same order.
		List<String> tokens = tokenizedMql(iContext,attributs);
		// Page 1 contient les name
		// Page 2 les owner (Ils seront lu en même temps que les name)
		int halfNbTokens = (tokens.size() + 1) / 2 ;
		int indice = 1;
		// Worked trace for tokens [a, b, X, ;]: the half is (4+1)/2 = 2, so a and b are stored at
		// positions 1 and 2; X pairs with position 3-2 = 1 and renames a to "X.a"; the ";" token
		// is skipped, so b keeps its short name.
		for(String token: tokens) {
			if (indice <= halfNbTokens) {
				// recuperation de la liste des noms courts
				hashAttributesName.put(indice, token);
				hashAttributesNameRef.put(token, token);
				indice += 1;
			} else {
				// A ";" token stands for an attribute with no owner and leaves the short name in
				// place; the index still advances so later owners stay paired with the right name.
				if (token.compareTo(";") != 0) {
					//on reccupere le full name
					String shortName = hashAttributesName.get(indice - halfNbTokens);
					String fullName = token + "." + shortName;
					hashAttributesName.put(indice - halfNbTokens, fullName);
					hashAttributesNameRef.put(fullName, shortName);
				}
				indice += 1;
			}
		}
		// Ajout dans la liste selon la presence d'un AccessMode
		List<IPLMDictionaryAttributeItf> attributesISFBL = new ArrayList<IPLMDictionaryAttributeItf>();
		// Iteration follows the map's value order, which is not guaranteed to match the order of
		// the query output.
		for(String attributeName : hashAttributesName.values()) {
			// get the Java object
			IPLMDictionaryAttributeItf tempAttribute = retrieveAttribute(iContext,attributeName);
			// since we just want to know if we must keep it or no
			// there is no need to know the specific value of the access
			boolean hasAccessMode = (tempAttribute.getPropertyValue(iContext, "AccessMode") != null);
			// Keeps an attribute when the presence of AccessMode matches i_eliminates: false keeps
			// attributes without AccessMode, true keeps those with it for the volatile list.
			if ((hasAccessMode && i_eliminates) || (!hasAccessMode && !i_eliminates)) {
				// Pour les attributs FBL
				// differencier les attribut de la meme ETYPE mais pas du meme package
				boolean isFBLAttribute = (hashAttributesNameRef.get(attributeName).compareTo(attributeName) != 0);
				if (isFBLAttribute) {
					if (tempAttribute  instanceof IPLMDictionaryM1Attribute ) {
						((IPLMDictionaryM1Attribute)tempAttribute).setLocalAttribute(true);
					}
				}
				attributesISFBL.add(tempAttribute);
			}
		}
		return attributesISFBL;
	}
    private List<IPLMDictionaryVolatileItf> getListVolatiles(Context iContext, boolean i_inherited) throws MatrixException {
    	List<IPLMDictionaryVolatileItf> volatiles = new ArrayList<IPLMDictionaryVolatileItf>();
    	// Asks getList for the attributes carrying AccessMode; each one found becomes a volatile.
    	List<IPLMDictionaryAttributeItf> attributes = getList(iContext, i_inherited, true);
        for (IPLMDictionaryAttributeItf attribute : attributes) {
        	// get the name and the package name
        	String attributeName = attribute.getFullName(iContext);
        	String packageName = "";
        	// getFullName always contains a dot for non-local attributes too: ".Frozen" splits
        	// into "" and "Frozen", giving no package, while "Workflow.Frozen" gives package
        	// "Workflow" and name "Frozen".
        	if (attributeName.contains(".")) {
        		String [] tokens = attributeName.split("\\.");
        		packageName = tokens[0];
        		attributeName = tokens[1];
        	}
        	IPLMDictionaryVolatileItf volatileAttr = null;
        	// The package-aware overload is used only when the name really had an owner before the
        	// dot.
        	if (!packageName.isEmpty()) {
        		volatileAttr = retrieveVolatile(iContext, attributeName, packageName);
        	} else {
        		volatileAttr = retrieveVolatile(iContext, attributeName);
        	}
    		volatiles.add(volatileAttr);
        }
    	return volatiles;
    }
	// ------------------------------------------------------------------------------------------------------------
	private IPLMDictionaryVolatileItf retrieveVolatile(
			Context iContext, String i_name, String i_package
	) throws MatrixException {
		IPLMDictionaryVolatileItf volatileAttribute = null ;
			// The full attribute-type list is fetched only on the first volatile lookup of this
			// instance.
			if (_volatileList == null) {
				_volatileList = AttributeType.getAttributeTypes(iContext, true);
			}
			volatileAttribute = retrieveM1Volatile(iContext, i_name, i_package);
		return volatileAttribute;
	}
	private IPLMDictionaryVolatileItf retrieveM1Volatile(
			Context iContext, String i_name, String i_package
	) throws MatrixException {
		// Linear scan comparing the stored attribute-type name exactly; the first match wins.
		for(Iterator i = _volatileList.iterator(); i.hasNext();) {
			AttributeType attributeType = (AttributeType)i.next();
			if (attributeType.getName().equals(i_name)) {
				return new IPLMDictionaryM1Volatile(attributeType, i_package);
			}
		}
		// A name missing from the list throws an unchecked RuntimeException rather than returning
		// null.
		throw new RuntimeException("Did not retrieve attribute '" + i_name + "'");
	}
	// ------------------------------------------------------------------------------------------------------------
	private IPLMDictionaryVolatileItf retrieveVolatile(
			Context iContext, String i_name
	) throws MatrixException {
		IPLMDictionaryVolatileItf volatileAttribute = null ;
			if (_volatileList == null) {
				_volatileList = AttributeType.getAttributeTypes(iContext, true);
			}
			volatileAttribute = retrieveM1Volatile(iContext, i_name);
		return volatileAttribute;
	}
	/**
	 * Same scan as the package-aware overload, but the wrapper is built without a package.
	 */
	private IPLMDictionaryVolatileItf retrieveM1Volatile(
			Context iContext, String i_name
	) throws MatrixException {
		for(Iterator i = _volatileList.iterator(); i.hasNext();) {
			AttributeType attributeType = (AttributeType)i.next();
			if (attributeType.getName().equals(i_name)) {
				return new IPLMDictionaryM1Volatile(attributeType);
			}
		}
		throw new RuntimeException("Did not retrieve attribute '" + i_name + "'");
	}
	// ------------------------------------------------------------------------------------------------------------
	private List<String> tokenizedMql(Context iContext, String i_expression) throws MatrixException {
		IPLMDictionaryMqlCommand command = new IPLMDictionaryMqlCommand();
		// Dump values are separated by "|" so that tokenizedMql can split the answer.
		command.append(_start).append("select " + i_expression + " dump '|';");
		return command.tokenizedMql(iContext);
	}
	// ------------------------------------------------------------------------------------------------------------
	private IPLMDictionaryAttributeItf retrieveAttribute(
			Context iContext, String i_name				   
	) throws MatrixException {
		return retrieveM1Attribute(iContext, i_name);
	}
	// ------------------------------------------------------------------------------------------------------------
	private IPLMDictionaryM1Attribute retrieveM1Attribute(
			Context iContext, String i_name
	) throws MatrixException {
		AttributeType attributeType = new  AttributeType(i_name);
		// Opening is needed before the wrapper can read the attribute's data from the database.
		if (!attributeType.isOpen())
			attributeType.open(iContext);
		IPLMDictionaryM1Attribute attribute = new IPLMDictionaryM1Attribute(attributeType);
		// A dotted name is local unless it is one of the global dotted names in the map; getList
		// may also mark an attribute local from its owner pairing.
		if (i_name.contains(".") && _mapGlobalAttributesWithDottedName.get(i_name) == null ) {
			attribute.setLocalAttribute(true);	
		}
		return attribute;
	}
	// ------------------------------------------------------------------------------------------------------------
	public IPLMDictionaryAttributeItf getAttribute(Context iContext, String name) throws MatrixException {
		// Null when the logical name does not resolve on this object.
		String realName = getAttDBName(iContext, name);
		// retrieve the Dico one
		return (realName == null) ? (null) : retrieveAttribute(iContext,realName);
	}
	// ------------------------------------------------------------------------------------------------------------
	public IPLMDictionaryVolatileItf getVolatile(Context iContext, String i_attributeName) throws MatrixException {
		// The resolved full name is passed to the volatile lookup, which compares it exactly with
		// attribute-type names.
		String attName = getAttDBName(iContext, i_attributeName);
		// find the volatile
		return (attName == null) ? ((IPLMDictionaryVolatileItf)null) : retrieveVolatile(iContext, attName);
	}
	// ------------------------------------------------------------------------------------------------------------
	public List<IPLMDictionaryVolatileItf> getInheritedVolatiles(Context iContext) throws MatrixException {
		return getListVolatiles(iContext, true);
	}
	// ------------------------------------------------------------------------------------------------------------
	/*
	 	On passe un nom logique et on retourne un nom physique (fullname)
			Selon la notation XXXX.xxxx or xxx, non null si trouvé, null sinon
		Exemples :
		DS_COLLEC_NBTOT_OWNED_OBJ.tgt -> DS_COLLEC_NBTOT_OWNED_OBJ.tgt
		DS_Ply_SAPMaterialNo -> AMCompanyV0or1Ext.DS_Ply_SAPMaterialNo
		DS_TmpCAEWithStatus2 -> DS_TmpCAEWithStatus2
		Frozen -> Workflow.Frozen
	*/
	private String getAttDBName(
			Context iContext, String name
	) throws MatrixException {
		String realName = null;
		String nameBus = null;
		if (name.contains(".")) {
			// For a dotted name, the text before the first dot is the expected owner and is
			// compared with the owner reported by the query.
			nameBus = name.split("\\.")[0];
		}
		IPLMDictionaryMqlCommand command = new IPLMDictionaryMqlCommand();		
		// Selects the attribute's name and owner in one dump; the answer is comma-separated, with
		// the owner as the last field.
		command.append(_start).append("select attribute[" + name + "].name  attribute[" + name + "].owner dump;");
		String realNames = command.mql(iContext);
		if ( (realNames != null) && (!realNames.isEmpty()) ) {
			// The limit -1 keeps a trailing empty field, so an attribute with no owner still
			// yields "" as its last element instead of losing it.
			String [] realNamesTab = realNames.split(",",-1);
			// on prend le dernier
			// =associated attribut fullname et package name (if any).
			String realAttriubtHandleOwner = realNamesTab[realNamesTab.length -1];
			if (nameBus == null) {
				// ce n'est pas un attribut FBL
				// >On retourne le nom long car il est utilisé dans le volatile associé
				realName = realAttriubtHandleOwner.isEmpty() ? (name) : (realAttriubtHandleOwner + "." + name);
			} else {
				// c'est un attribut FBL
				// Dans ce cas, le pkg du handle et le pkg de l'attribut sont comparés
				// Si identique, on retourne le nom long
				if (nameBus.equals(realAttriubtHandleOwner) ) {
					realName = name;
				}
			}
		}
		// Null when the query returned nothing or when a dotted name's owner did not match.
		return realName;
	}
}
