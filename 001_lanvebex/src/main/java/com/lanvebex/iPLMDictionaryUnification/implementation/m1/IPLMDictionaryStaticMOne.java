/*
 * Holds fixed dictionary data: a mapping from method names to property names, and two tables of
 * basic attributes keyed by attribute name, one for business types and one for root tags. Both
 * tables are built once when the class loads, by initBTBasic and initRTBasic through createBasic,
 * and are kept in static fields. The getters read only those stored tables. The list getters copy
 * the values into a new list, and the single getters look up one name directly. Two parameter
 * objects are also created at class load and shared through public static fields.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryProtection;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionarySimpleType;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every member is static, so the class keeps no per-instance state and callers use it without
 * creating an instance.
 */
public class IPLMDictionaryStaticMOne {
	// Static strings
	final static String _DesignMethod = "Design";
	/**
	 * Each *Method constant is matched against the caller's input in convertMethodToProperty, and
	 * its paired *Property constant is returned when they match.
	 */
	final static String _DesignProperty = "ExportDesign";
	final static String _ReviewMethod = "Review";
	final static String _ReviewProperty = "ExportReview";
	final static String _ChannelMethod = "Channel";
	final static String _ChannelProperty = "ExportChannel";
	final static String _TransferSiteOwnershipMethod = "TransferSiteOwnership";
	final static String _TransferSiteOwnershipProperty = "ExportTransferSiteOwnership";
	final static String _RemoveMethod = "Remove";
	final static String _RemoveProperty = "ExportRemove";

	final static String _XPDMMethod = "XPDM";
	/**
	 * This property is also the fallback result, so "XPDM" and any name not matched by an earlier
	 * test both map to it.
	 */
	final static String _XPDMProperty = "ExchangeXPDM";
	final static String _OpenMethod = "Open";
	final static String _OpenProperty = "OpenOpen";

	/**
	 * Static initializers run in textual order when the class loads, so both maps are filled
	 * before any getter can read them; each map holds the objects built by its first and only call
	 * from here.
	 */
	final static HashMap<String, IPLMDictionaryAttributeItf> _BTbasics = initBTBasic();
	final static HashMap<String, IPLMDictionaryAttributeItf> _RTbasics = initRTBasic();

	/**
	 * Built once at class load; every caller reading these fields gets the same instance.
	 */
	public final static IPLMDictionaryParameterListPLMID _listPLMId = new IPLMDictionaryParameterListPLMID();
	public final static IPLMDictionaryParameterPLMRouteSet _PLMRouteSet = new IPLMDictionaryParameterPLMRouteSet();
	// Getters

	/**
	 * Get the property name matching a method name; unknown methods map to the XPDM property
	 * @param methodName name of the method
	 * @return String of the property attribute
	 */
	static public String convertMethodToProperty(String methodName){
		// compareTo(...)==0 is an exact, case-sensitive match, so "Review" gives "ExportReview"
		// but "review" falls through to "ExchangeXPDM"; a null methodName throws
		// NullPointerException here, because compareTo is called on it.
		if (methodName.compareTo(_DesignMethod)==0) return _DesignProperty;
		if (methodName.compareTo(_ReviewMethod)==0) return _ReviewProperty;
		if (methodName.compareTo(_ChannelMethod)==0) return _ChannelProperty;
		if (methodName.compareTo(_TransferSiteOwnershipMethod)==0) return _TransferSiteOwnershipProperty;
		if (methodName.compareTo(_OpenMethod)==0) return _OpenProperty;
		if (methodName.compareTo(_RemoveMethod)==0) return _RemoveProperty;
		// Reached for any name not tested above, including the empty string.
		return _XPDMProperty;
	}
	
	/**
	 * Get the basic attributes from business Type
	 * @return a new list of the basic attributes
	 */
	static public ArrayList<IPLMDictionaryAttributeItf> getBTBasics() {
		// A new list is built on each call, so adding to it or removing from it leaves _BTbasics
		// unchanged, though its elements are the same attribute objects the map holds; the order
		// follows HashMap iteration and is not defined.
		final ArrayList<IPLMDictionaryAttributeItf> out = new ArrayList<IPLMDictionaryAttributeItf>();
		out.addAll(_BTbasics.values());
		return out;
	}

	/**
	 * Get a non customizer basic attribute
	 * @param name name of the attribute
	 * @return the attribute, or null if unknown
	 */
	static public IPLMDictionaryAttributeItf getBTBasic(String name) {
		// Returns null both for a name not in the table and for a null name, since HashMap accepts
		// a null key in get.
		return _BTbasics.get(name);
	}

	/**
	 * Get the basic attributes from rootTag
	 * @return a new list of the basic attributes
	 */
	static public ArrayList<IPLMDictionaryAttributeItf> getRTBasics() {
		// As with getBTBasics, the caller receives a fresh list of the shared root-tag attribute
		// objects, in no defined order.
		final ArrayList<IPLMDictionaryAttributeItf> out = new ArrayList<IPLMDictionaryAttributeItf>();
		out.addAll(_RTbasics.values());
		return out;
	}

	/**
	 * Get a non customizer basic attribute
	 * @param name name of the attribute
	 * @return the attribute, or null if unknown
	 */
	static public IPLMDictionaryAttributeItf getRTBasic(String name) {
		// Returns null when the name is not a root-tag basic attribute.
		return _RTbasics.get(name);
	}

	/**
	 * Create the basic attribute for business Type
	 * @return the basic attributes by name
	 */
	static public HashMap<String, IPLMDictionaryAttributeItf> initBTBasic() {
		// Each key is the same string passed as the attribute name to createBasic, so lookup by
		// name finds the matching attribute; each call builds a new map with new attribute objects
		// and does not change _BTbasics.
		final HashMap<String, IPLMDictionaryAttributeItf> out = new HashMap<String, IPLMDictionaryAttributeItf>();
		out.put("owner", createBasic("owner", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("project", createBasic("project", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("revision", createBasic("revision", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("organization", createBasic("organization", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("originated", createBasic("originated", IPLMDictionarySimpleType.DATE,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("modified", createBasic("modified", IPLMDictionarySimpleType.DATE,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("reserved", createBasic("reserved", IPLMDictionarySimpleType.BOOLEAN,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("reservedby", createBasic("reservedby", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("current", createBasic("current", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("physicalid", createBasic("physicalid", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("logicalid", createBasic("logicalid", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("type", createBasic("type", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		// Here "name" is created with FREE protection, while the root-tag table creates it with
		// INTERNAL.
		out.put("name", createBasic("name", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.FREE, false));
		out.put("cestamp", createBasic("cestamp", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("updatestamp", createBasic("updatestamp", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		// The format:file, current:signature, interface and ownership entries are created with the
		// last argument true, which createBasic passes on as the multivalued flag; the other
		// business-type entries pass false.
		out.put("format:file:store", createBasic("format:file:store", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("format:file:format", createBasic("format:file:format", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("format:file:name", createBasic("format:file:name", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("format:file:modified", createBasic("format:file:modified", IPLMDictionarySimpleType.DATE,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("current:signature", createBasic("current:signature", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		// HashMap keeps one entry per key, so a later put with the same key replaces the earlier
		// value rather than adding a second entry.
		out.put("current:signature", createBasic("current:signature", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("description", createBasic("description", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.FREE, false));
		out.put("locked", createBasic("locked", IPLMDictionarySimpleType.BOOLEAN,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("locker", createBasic("locker", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("revindex", createBasic("revindex", IPLMDictionarySimpleType.INTEGER,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("majorid", createBasic("majorid", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("isbestsofar", createBasic("isbestsofar", IPLMDictionarySimpleType.BOOLEAN,
				IPLMDictionaryProtection.EXTERNALRO, false));
		out.put("minorrevision", createBasic("minorrevision", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("majorrevision", createBasic("majorrevision", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("ispublished", createBasic("ispublished", IPLMDictionarySimpleType.BOOLEAN,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("versionid", createBasic("versionid", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("majororder", createBasic("majororder", IPLMDictionarySimpleType.INTEGER,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("minororder", createBasic("minororder", IPLMDictionarySimpleType.INTEGER,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("policy", createBasic("policy", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNALRO, false));
		out.put("interface", createBasic("interface", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("ownership:organization", createBasic("ownership:organization", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("ownership:project", createBasic("ownership:project", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("ownership:project:parent", createBasic("ownership:project:parent", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("ownership:access", createBasic("ownership:access", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("ownership:comment", createBasic("ownership:comment", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("ownership:businessobject", createBasic("ownership:businessobject", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("ownership:relationship", createBasic("ownership:relationship", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		// "iscomposee" appears only in this table; the root-tag table has "type:compositional"
		// instead.
		out.put("iscomposee", createBasic("iscomposee", IPLMDictionarySimpleType.BOOLEAN,
				IPLMDictionaryProtection.INTERNAL, false));
		return out;
	}

	/**
	 * Create the basic attribute for rootTag
	 * @return the basic attributes by name
	 */
	static public HashMap<String, IPLMDictionaryAttributeItf> initRTBasic() {
		// The root-tag table reuses a subset of the business-type names, adds
		// "type:compositional", and is rebuilt with new objects on each call, leaving _RTbasics as
		// first built.
		final HashMap<String, IPLMDictionaryAttributeItf> out = new HashMap<String, IPLMDictionaryAttributeItf>();
		out.put("owner", createBasic("owner", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("project", createBasic("project", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("organization", createBasic("organization", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("originated", createBasic("originated", IPLMDictionarySimpleType.DATE,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("modified", createBasic("modified", IPLMDictionarySimpleType.DATE,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("reserved", createBasic("reserved", IPLMDictionarySimpleType.BOOLEAN,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("reservedby", createBasic("reservedby", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.EXTERNAL, false));
		out.put("physicalid", createBasic("physicalid", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("logicalid", createBasic("logicalid", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("type", createBasic("type", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		// This protection differs from the business-type "name" entry, so the two tables answer
		// differently for the same key.
		out.put("name", createBasic("name", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("cestamp", createBasic("cestamp", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("updatestamp", createBasic("updatestamp", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		out.put("majorid", createBasic("majorid", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, false));
		// "interface" is the only multivalued entry in this table.
		out.put("interface", createBasic("interface", IPLMDictionarySimpleType.STRING,
				IPLMDictionaryProtection.INTERNAL, true));
		out.put("type:compositional", createBasic("type:compositional", IPLMDictionarySimpleType.BOOLEAN,
				IPLMDictionaryProtection.INTERNAL, false));
		return out;
	}

	/**
	 * Used only by the two init methods; it is the single place where the basic attribute type is
	 * chosen.
	 */
	private static IPLMDictionaryAttributeItf createBasic(final String name,
			final IPLMDictionarySimpleType iplmDictionarySimpleType,
			final IPLMDictionaryProtection iplmDictionaryProtection, final boolean multivalued) {
		// A new object is built on each call, with no caching, so the business-type and root-tag
		// entries of the same name are distinct objects.
		return new IPLMDictionaryAttributeBasic(name, iplmDictionarySimpleType, iplmDictionaryProtection, multivalued);
		}


}
