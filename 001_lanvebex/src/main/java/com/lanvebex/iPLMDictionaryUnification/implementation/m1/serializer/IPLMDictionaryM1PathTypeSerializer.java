/*
 * Presents a dictionary path type through the serializable interface. Most queries go to the
 * wrapped path type, and returned attributes, properties, volatiles and the parent are wrapped in
 * M1 serializers. Owner and target data instead come from an MQL print pathtype query.
 * initMapInfoFromAdmin parses its JSON reply into a map of four semicolon-joined strings.
 * getOwnerTypes and getTargetNames call initMapInfoFromAdmin themselves, so callers need not; the
 * map is filled once and reused, while isAbstract runs its own query on every call.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1PathTypeSerializer implements IPLMDictionaryPathTypeSerializableItf {

	private IPLMDictionaryPathTypeItf _pathType;
	/**
	 * Cache keyed by fromtype, totype, fromrel and torel, holding values joined by ';'. A key is
	 * absent when the query gave no value for it, and an empty map means nothing has been loaded
	 * yet.
	 */
	Map<String, String> _mapInfoFromAdmin = new HashMap<String, String>();
	
	public IPLMDictionaryM1PathTypeSerializer(IPLMDictionaryPathTypeItf pathTypeItf){
		_pathType = pathTypeItf;
	}
	
	public void initMapInfoFromAdmin(Context iContext) throws MatrixException {
		
		// Emptiness is the only sign of being loaded. If the query returns nothing, or none of the
		// four keys has a value, the map stays empty and the next call repeats the query.
		if (_mapInfoFromAdmin.isEmpty()) {
			IPLMDictionaryMqlCommand mqlCmd = new IPLMDictionaryMqlCommand();
			mqlCmd.append("print pathtype '").append(_pathType.getName());
			// For a path type named PT the command reads: print pathtype 'PT' select fromtype
			// totype fromrel torel dump json;
			mqlCmd.append("' select fromtype totype fromrel torel dump json;");
			String strResult = mqlCmd.mql(iContext);
			
			// A null or empty reply leaves the map empty, and the owner and target getters then
			// return null.
			if (strResult == null || strResult.isEmpty()) return;
			
			JsonReader jsonReader = Json.createReader(new StringReader(strResult));
			JsonObject jsonInfo = jsonReader.readObject();
			// The four selected values are read from the selectdata object of the JSON reply.
			JsonObject jsonObject = jsonInfo.getJsonObject("selectdata");
			
			JsonArray jsonArray;
			String valueStr;
			
			// fromtype
			try {
				// A multi-valued entry is a JSON array. Each string is appended with a trailing
				// ';' and the last character is then cut, so ["A","B"] becomes "A;B;" and then
				// "A;B". An empty or absent array stores nothing.
				jsonArray = jsonObject.getJsonArray("fromtype");
				if (jsonArray != null && !jsonArray.isEmpty()) {
					StringBuilder strBuff = new StringBuilder();
					for(int i=0; i < jsonArray.size(); i++) {
						strBuff.append(jsonArray.getString(i)).append(";");
					}
					String strAllVals = strBuff.toString();
					valueStr = strAllVals.substring(0, strAllVals.length()-1);
					_mapInfoFromAdmin.put("fromtype", valueStr);
				}
			} catch(Exception e) {
				// getJsonArray throws when the value is not an array, so a single value sent as a
				// JSON string is read here with getString instead.
				valueStr = jsonObject.getString("fromtype");
				if (valueStr != null)
					_mapInfoFromAdmin.put("fromtype", valueStr);
			}
			
			// totype
			try {
				// Same array-or-string handling as fromtype, stored under totype; fromrel and
				// torel below follow the same pattern.
				jsonArray = jsonObject.getJsonArray("totype");
				if (jsonArray != null && !jsonArray.isEmpty()) {
					StringBuilder strBuff = new StringBuilder();
					for(int i=0; i < jsonArray.size(); i++) {
						strBuff.append(jsonArray.getString(i)).append(";");
					}
					String strAllVals = strBuff.toString();
					valueStr = strAllVals.substring(0, strAllVals.length()-1);
					_mapInfoFromAdmin.put("totype", valueStr);
				}
			} catch(Exception e) {
				valueStr = jsonObject.getString("totype");
				if (valueStr != null)
					_mapInfoFromAdmin.put("totype", valueStr);
			}
			
			// fromrel
			try {
				jsonArray = jsonObject.getJsonArray("fromrel");
				if (jsonArray != null && !jsonArray.isEmpty()) {
					StringBuilder strBuff = new StringBuilder();
					for(int i=0; i < jsonArray.size(); i++) {
						strBuff.append(jsonArray.getString(i)).append(";");
					}
					String strAllVals = strBuff.toString();
					valueStr = strAllVals.substring(0, strAllVals.length()-1);
					_mapInfoFromAdmin.put("fromrel", valueStr);
				}
			} catch(Exception e) {
				valueStr = jsonObject.getString("fromrel");
				if (valueStr != null)
					_mapInfoFromAdmin.put("fromrel", valueStr);
			}
			
			// torel
			try {
				jsonArray = jsonObject.getJsonArray("torel");
				if (jsonArray != null && !jsonArray.isEmpty()) {
					StringBuilder strBuff = new StringBuilder();
					for(int i=0; i < jsonArray.size(); i++) {
						strBuff.append(jsonArray.getString(i)).append(";");
					}
					String strAllVals = strBuff.toString();
					valueStr = strAllVals.substring(0, strAllVals.length()-1);
					_mapInfoFromAdmin.put("torel", valueStr);
				}
			} catch(Exception e) {
				valueStr = jsonObject.getString("torel");
				if (valueStr != null)
					_mapInfoFromAdmin.put("torel", valueStr);
			}
		}
	}
	
	@Override
	public List<IPLMDictionaryAttributeSerializableItf> getAttributes(Context iContext, boolean iDeep) throws MatrixException {
		List<IPLMDictionaryAttributeSerializableItf> ret = new ArrayList<IPLMDictionaryAttributeSerializableItf>();
		for( IPLMDictionaryAttributeItf itf :  _pathType.getAttributes(iContext,iDeep)) {
			IPLMDictionaryM1AttributeSerializer m1 = new IPLMDictionaryM1AttributeSerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context iContext) throws MatrixException {
		return _pathType.getCustomerExposition(iContext);
	}

	@Override
	public boolean isAbstract(Context iContext) throws MatrixException {
		// Runs a separate uncached query for the abstract flag. Only the exact text TRUE counts as
		// abstract, so any other reply, such as FALSE or lowercase true, gives false.
		IPLMDictionaryMqlCommand mqlCmd = new IPLMDictionaryMqlCommand();
		mqlCmd.append("print pathtype '").append(_pathType.getName());
		mqlCmd.append("' select abstract dump;");
		String strResult = mqlCmd.mql(iContext);
		return strResult.equals("TRUE");
	}

	@Override
	public List<IPLMDictionaryPropertySerializableItf> getProperties(Context iContext) throws MatrixException {
		List<IPLMDictionaryPropertySerializableItf> ret = new ArrayList<IPLMDictionaryPropertySerializableItf>();
		for( IPLMDictionaryProperty itf :  _pathType.getProperties(iContext)) {
			IPLMDictionaryM1PropertySerializer m1 = new IPLMDictionaryM1PropertySerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public String getPropertyValue(Context iContext, String iPropertyName) throws MatrixException {
		return _pathType.getPropertyValue(iContext, iPropertyName);
	}

	@Override
	public IPLMDictionaryEntitySerializableItf getParent(Context iContext) throws MatrixException {
		IPLMDictionaryEntityItf  itf = _pathType.getParent(iContext);
		// A null parent gives null; otherwise the parent is wrapped in an
		// IPLMDictionaryM1EntitySerializer.
		if( itf != null){
			return new IPLMDictionaryM1EntitySerializer(itf);
		}
		return null;
	}

	@Override
	public List<IPLMDictionaryVolatileSerializableItf> getVolatiles(Context iContext, boolean iDeep) throws MatrixException {
		List<IPLMDictionaryVolatileSerializableItf> ret = new ArrayList<IPLMDictionaryVolatileSerializableItf>();
		for( IPLMDictionaryVolatileItf itf :  _pathType.getVolatiles(iContext,iDeep)) {
			IPLMDictionaryM1VolatileSerializer m1 = new IPLMDictionaryM1VolatileSerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public String getName() {
		return _pathType.getName();
	}

	@Override
	public String getNameOptionalPrefix() {
		return "";
	}

	@Override
	public boolean isSpecializable(Context iContext) throws MatrixException {
		return _pathType.isSpecializable(iContext);
	}

	@Override
	public boolean supportsCustomEvent(Context iContext, String iEventName) throws MatrixException {
		return _pathType.supportsCustomEvent(iContext,iEventName);
	}

	@Override
	public String getOwnerTypes(Context iContext) throws MatrixException {
		String ttOwnerTypes = null;
		
		// Loads the admin map on first use so fromtype and fromrel can be read below.
		initMapInfoFromAdmin(iContext);
		
		String fromType = _mapInfoFromAdmin.get("fromtype");
		String fromRel  = _mapInfoFromAdmin.get("fromrel");
		
		// Joins fromtype then fromrel with ';' and gives null when both are missing. With fromtype
		// "A;B" and fromrel "R" the result is "A;B;R"; with only fromrel "R" it is "R".
		if (fromType != null)
			ttOwnerTypes = fromType;
		
		if (fromRel != null) {
			if (ttOwnerTypes != null)
				ttOwnerTypes = ttOwnerTypes + ";" + fromRel;
			else
				ttOwnerTypes = fromRel;
		}
		
		return ttOwnerTypes;
	}

	@Override
	public String getTargetNames(Context iContext) throws MatrixException {
		String ttTargetNames = null;
		
		initMapInfoFromAdmin(iContext);
		
		String strToType = _mapInfoFromAdmin.get("totype");
		if (strToType != null) {
			// A totype of all is reported as BusinessType. The test is on the whole joined string,
			// so an array ["all","X"] stays "all;X".
			if (strToType.equals("all"))
				ttTargetNames = "BusinessType";
			else
				ttTargetNames = strToType;
		}
		
		String strToRel = _mapInfoFromAdmin.get("torel");
		if (strToRel != null) {
			// A torel of all becomes RelationType before joining. For example, totype all plus
			// torel R1 gives "BusinessType;R1", and null comes back when neither key is set.
			if (strToRel.equals("all"))
				strToRel = "RelationType";
			if (ttTargetNames != null)
				ttTargetNames = ttTargetNames + ";" +  strToRel;
			else
				ttTargetNames = strToRel;
		}
			
		return ttTargetNames;
	}

	@Override
	public String getUserDescription(Context iContext) throws MatrixException {
		// Answers null without consulting the path type.
		return null;
	}

}
