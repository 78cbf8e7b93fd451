package com.lanvebex.iPLMDictionaryUnification;

/**
 * Utility class to translate names between GoldenDB-Metamodel specific attribute names and enoviaV6 attribute names.
 *
 */
public class IPLMDictionaryAttributeAliasing {

	/**
	 * Get the PLMDB specific name of a given attribute
	 * If there is no enovia equivalent name, the original name will be taken instead
	 * @param attrName Attribute name
	 * @return Supposed name under PLMDB
	 */
	public static String getOriginName(String attrName) {
		// A null name throws NullPointerException at the first equals.
		if (attrName.equals("originated"))
			return "C_created";
		if (attrName.equals("modified"))
			return "C_modified";
		if (attrName.equals("reserved"))
			return "LOCKSTATUS";
		if (attrName.equals("reservedby"))
			return "LOCKUSER";
		if (attrName.equals("logicalid"))
			return "LOGICALID";
		if (attrName.equals("physicalid"))
			return "PHYSICALID";
		if (attrName.equals("organization"))
			return "V_organization";
		if (attrName.equals("maturity"))
			return "V_maturity";
		if (attrName.equals("project"))
			return "V_project";
		// "revision" pairs with "V_version", not a "V_revision" name.
		if (attrName.equals("revision"))
			return "V_version";
		
		// Unmapped names pass through unchanged. This table must stay the exact inverse of
		// getTargetName so names round-trip.
		return attrName;
	}
	
	/**
	 * Get the ENOVIA V6 specific name of a given attribute
	 * If there is no enovia equivalent name, the original name will be taken instead
	 * @param attrName Attribute name
	 * @return Supposed name under enovia V6
	 */
	public static String getTargetName(String attrName) {
		if (attrName.equals("C_created"))
			return "originated";
		if (attrName.equals("C_modified"))
			return "modified";
		if (attrName.equals("LOCKSTATUS"))
			return "reserved";
		if (attrName.equals("LOCKUSER"))
			return "reservedby";
		if (attrName.equals("LOGICALID"))
			return "logicalid";
		if (attrName.equals("PHYSICALID"))
			return "physicalid";
		if (attrName.equals("V_organization"))
			return "organization";
		if (attrName.equals("V_maturity"))
			return "maturity";
		if (attrName.equals("V_project"))
			return "project";
		if (attrName.equals("V_version"))
			return "revision";
		
		// Any pair added here needs its mirror in getOriginName.
		return attrName;
	}
	
}
