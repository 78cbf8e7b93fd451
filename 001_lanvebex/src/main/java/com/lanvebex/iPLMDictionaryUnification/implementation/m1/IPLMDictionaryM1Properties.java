/*
 * Reads the user properties of one database administration object through MQL. Each public
 * constructor picks the MQL object keyword for its argument and builds a command prefix of the
 * form print keyword 'name'. Both readers append a select clause to that prefix, so one instance
 * can be queried any number of times.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryPolicy;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVault;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.AttributeType;
import matrix.db.BusinessInterface;
import matrix.db.BusinessType;
import matrix.db.Context;
import matrix.db.PathType;
import matrix.db.Program;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

public class IPLMDictionaryM1Properties {
	/**
	 * Prefix shared by every query, for example print package 'MyPkg', ending in a space so the
	 * select clause can follow directly.
	 */
	private String _start;
	
	private IPLMDictionaryM1Properties(String type, String name, IPLMDictionaryMqlCommandItf mqlCommand) {
		_start = "print "+type+" '"+name+"' ";
	}
	
	public IPLMDictionaryM1Properties(BusinessType bt, IPLMDictionaryMqlCommandItf mqlCommand) {
		this("type",bt.getName(),mqlCommand);
	}
	public IPLMDictionaryM1Properties(PathType pt, IPLMDictionaryMqlCommandItf mqlCommand) {
		this("pathtype",pt.getName(),mqlCommand);
	}
	public IPLMDictionaryM1Properties(BusinessInterface bi, IPLMDictionaryMqlCommandItf mqlCommand) {
		this("interface",bi.getName(),mqlCommand);
	}
	public IPLMDictionaryM1Properties(RelationshipType rt, IPLMDictionaryMqlCommandItf mqlCommand) {
		// Relationship types use the MQL keyword relation, not relationship.
		this("relation",rt.getName(),mqlCommand);
	}
	public IPLMDictionaryM1Properties(Program pg, IPLMDictionaryMqlCommandItf mqlCommand) {
		this("program",pg.getName(),mqlCommand);
	}
	
	public IPLMDictionaryM1Properties(AttributeType at, IPLMDictionaryMqlCommandItf mqlCommand) {
		this("attribute",at.getName(),mqlCommand);
	}
	public IPLMDictionaryM1Properties(AttributeType at,IPLMDictionaryMqlCommandItf mqlCommand,String owner) {
		// Owner-scoped attributes are addressed as owner.attribute: owner Part and attribute
		// Weight give print attribute 'Part.Weight'.
		this("attribute",owner+"."+at.getName(),mqlCommand);
	}
	
	public IPLMDictionaryM1Properties(IPLMDictionaryM1Package pg, IPLMDictionaryMqlCommandItf mqlCommand) {
		this("package",pg.getName(),mqlCommand);
	}
	public IPLMDictionaryM1Properties(IPLMDictionaryPolicy bp, IPLMDictionaryMqlCommandItf mqlCommand) {
		this("policy",bp.getName(),mqlCommand);
	}
	public IPLMDictionaryM1Properties	(IPLMDictionaryM1Volatile ip, IPLMDictionaryMqlCommandItf mqlCommand) {
		this("attribute",ip.getName(),mqlCommand);
	}
	public IPLMDictionaryM1Properties(IPLMDictionaryVault vault, IPLMDictionaryMqlCommandItf mqlCommand) {
		this("vault",vault.getName(),mqlCommand);
	}

	
	public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException {
		// Liste des resultats
		List<IPLMDictionaryProperty> results    = new ArrayList<IPLMDictionaryProperty>();
		
		// Requete de parcours
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append(_start).append("select Property dump '|';");
		List<String>types = mql.tokenizedMql(context);
		int index =0;
		for(String line : types) {
			// Entries are read as name, the word value, then the value text; indexOf greater than
			// zero skips entries without the word or starting with it. For Deployment value Yes,
			// index is 11, the name ends before the space at 10 (Deployment) and the value starts
			// at 17 (Yes).
			if ( line.indexOf("value")>0) { 
				index = line.indexOf("value");
				String value = line.substring(index+"value".length()+1);
				String name  = line.substring(0,index-1);
				results.add(new IPLMDictionaryProperty(name,value));
			}
		}
		return results;
		
	}
	
	public String getPropertyValue(Context context, String name) throws MatrixException {
		// Requete de parcours
		IPLMDictionaryMqlCommand mql = new IPLMDictionaryMqlCommand();
		mql.append(_start).append("select Property["+name+"].value dump;");
		String result = mql.mql(context);
		
		// Empty output is mapped to null, which the callers shown here treat as an absent
		// property.
		return ((result.equals(""))?null:result);
		
	}

}
