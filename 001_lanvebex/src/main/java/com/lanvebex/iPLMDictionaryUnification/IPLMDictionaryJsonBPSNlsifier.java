/*
 * Collects, for each requested language, a flat JSON object of display labels for the types,
 * interfaces and relationships it visits, plus their attributes and the authorized values of those
 * attributes. The constructor creates one builder per language, and each visit method fills every
 * builder in turn. Each label comes from the item's "NameNLS" object first, then from the
 * framework resources, and finally the raw name when the resolved string still starts with
 * "emxFramework.". A failure on one item is logged and skipped so the remaining items and
 * languages still get labels. done turns the builders into JSON objects keyed by language.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Visitor that is able to generate the list of NLS strings that are needed by the B&PS namespace
 *
 */
public class IPLMDictionaryJsonBPSNlsifier implements IPLMDictionaryJsonVisitor<Map<String, JsonObject>>, IPLMDictionaryMatrixUtilities {

	/**
	 * Static logger shared by every instance and by the static build method.
	 */
	private static Logger logger = LoggerFactory.getLogger(IPLMDictionaryJsonBPSNlsifier.class);

	/**
	 * Generation of the NLS strings
	 */
	private final Map<String, JsonObjectBuilder> results;
	
	/**
	 * Context used to read the resources
	 */
	private final Context context;
	
	@Override
	public Context context()
	{
	   return context;	
	}
	
	
	/**
	 * Construction of the Visitor with the requested languages
	 * @param iFactory
	 * @param iLanguages
	 */
	public IPLMDictionaryJsonBPSNlsifier(Context iContext, JsonBuilderFactory iFactory, Collection<String> iLanguages) {
		// Insertion order of the languages is kept for the visit loops; a language listed twice
		// ends up with a single fresh builder because the second put replaces the first.
		results = new LinkedHashMap<>();
		this.context = iContext;
		for(String vLanguage: iLanguages) {
			results.put(vLanguage, iFactory.createObjectBuilder());
		}
	}


	/**
	 * Constructor of the Visitor
	 * 
	 * @param iFactory
	 * @param iLanguages List of selected languages
	 * @return The Visitor
	 */
	public static IPLMDictionaryJsonVisitor<Map<String, JsonObject>> build(Context iContext, JsonBuilderFactory iFactory, Collection<String> iLanguages) {
		final String vTenantID = IPLMDictionary.getContextTenantID(iContext);
		final String vUserID = iContext.getUser();
		// Only the constructor call is timed, and the finally block logs the end message even if
		// construction throws.
		final long vStart = System.currentTimeMillis();
		try {
			logger.trace("Start extracting json dictionary NLS [tenantID={},userID={}]", vTenantID, vUserID);
			return (new IPLMDictionaryJsonBPSNlsifier(iContext,iFactory, iLanguages));
		} finally {
			logger.info("End extracting json dictionary NLS in {}ms [tenantID={},userID={}]", vTenantID, vUserID, IPLMDicoUtils.elapsedTime(System.currentTimeMillis()-vStart));
		}
	}


	/**
	 * Adds one "Attribute.<name>" entry per attribute, plus "Range.<name>.<value>" entries for its
	 * authorized values; objects without "Attributes" contribute nothing.
	 */
	private void visitAttributes(String iLanguage, JsonObject iJsonObject, JsonObjectBuilder oJsonResult) throws MatrixException {
		final JsonObject vAttributes = iJsonObject.getJsonObject("Attributes");
		if(vAttributes == null) {
			return;
		}
		for(Map.Entry<String, JsonValue> vAttrDef : vAttributes.entrySet()) {
			try {
				final JsonObject vAttribute = (JsonObject)vAttrDef.getValue();

				String vOwner = vAttribute.getString("Owner");
				String vIsLocal = vAttribute.getString("Local");
				String vName = vAttrDef.getKey();
				String vAttrName;
				// Local attributes are qualified by their owner: Owner "Part", key "Weight", Local
				// "Yes" gives "Part.Weight", otherwise just "Weight". A missing "Owner" or "Local"
				// makes getString throw, and the outer catch skips that attribute.
				if(vIsLocal.equals("Yes") && vOwner != null && !vOwner.isEmpty()) {
					vAttrName = vOwner + "." + vName;
				} else {
					vAttrName = vName;
				}
				// Extracting Name NLS from JSON dictionary
				String vNameNLS = null;
				if(vAttribute.containsKey("NameNLS") && vAttribute.getJsonObject("NameNLS").containsKey(iLanguage)) {
					vNameNLS = vAttribute.getJsonObject("NameNLS").getString(iLanguage);
				}
				// An empty label, or one that is still an unresolved "emxFramework." key, falls
				// back to the framework attribute lookup.
				if(vNameNLS == null || vNameNLS.isEmpty() || vNameNLS.startsWith("emxFramework.")) {
					// Getting I18N string from framework directly
					vNameNLS = EnoviaResourceBundle.getAttributeI18NString(context(), vAttrName, iLanguage);
				}
				// If the framework also returns an unresolved key, the bare key is used, not the
				// owner-qualified name.
				if(vNameNLS.startsWith("emxFramework.")) {
					vNameNLS = vName;
				}
				oJsonResult.add("Attribute."+vAttrName, vNameNLS);

				final JsonArray vAuthorizedValue = vAttribute.getJsonArray("AuthorizedValues");
				if(vAuthorizedValue != null) {
					if(!vAuthorizedValue.isEmpty()) {
						int vNbValues = vAuthorizedValue.size();
						String[] vRangeValues = null;
						if(vNbValues > 0) {
							try {
								// The admin property is read as a ';'-separated list whose
								// positions are used below; if reading it fails, the attribute's
								// ranges are skipped, although its name label was already added.
								String vAttrRange = getPropertyValueFromAdmin("attribute", vAttrName, "IPML.RangeAsEnumAuthorizedValues");
								if(vAttrRange != null && !vAttrRange.isEmpty()) {
									vRangeValues = vAttrRange.split(";");
								}
							} catch (Exception e) {
								logger.info(">>ERROR<< Exception raised while processing attribute range '{}'", vAttrName, logger.isTraceEnabled() ? e : null);
								continue;
							}

						}
						for(int j = 0; j < vNbValues; j++){
							final String vRangeValue = vAuthorizedValue.getString(j);
							String vRangeValueNLS = EnoviaResourceBundle.getRangeI18NString(context(), vAttrName, vRangeValue, iLanguage);
							// A range label resolved by the framework wins over the property-based
							// lookup.
							if(!vRangeValueNLS.startsWith("emxFramework.")) {
								oJsonResult.add("Range." + vAttrName + "." + vRangeValue, vRangeValueNLS);
								continue;
							}
							// Example: property "Low;High" and value "High" gives the key
							// "x3DSpaceNlsResources.Range.<attr>.2"; a value absent from the list
							// keeps its raw text.
							if(vRangeValues != null) {
								String vFoundValue = vRangeValue;
								for (int i = 0; i < vRangeValues.length; i++){
									if (vRangeValues[i].equals(vRangeValue)){
										// Range NLS keys are indexed by the 1-based position of the value
										vFoundValue = EnoviaResourceBundle.getProperty(context(), "x3DSpaceNlsResources", new Locale(iLanguage), "x3DSpaceNlsResources.Range." + vAttrName + "." + Integer.toString(i + 1));
										break;							
									}
								}
								// An unresolved lookup returns its own key, so the raw value is
								// used instead.
								if(vFoundValue.startsWith("x3DSpaceNlsResources.")) {
									vFoundValue = vRangeValue;
								}
								oJsonResult.add("Range." + vAttrName + "." + vRangeValue, vFoundValue);
							} else {
								// Without a range property, the value itself serves as its label.
								oJsonResult.add("Range." + vAttrName + "." + vRangeValue, vRangeValue);
							}
						}
					}
				}
			} catch(Exception e) {
				// Any failure inside one attribute, including a non-object value cast, loses only
				// that attribute's remaining entries for this language.
				logger.info(">>ERROR<< Exception raised while processing attribute '{}'", vAttrDef.getKey(), logger.isTraceEnabled() ? e : null);
			}
		}
	}


	@Override
	public void visitType(String iName, JsonObject iType) {
		// Every language builder is filled from the same JSON; an exception affects only the
		// current language for this type.
		for(Map.Entry<String, JsonObjectBuilder> vMapItem : results.entrySet()) {
			try {
				String vTypeNLS = null;
				if(iType.containsKey("NameNLS") && iType.getJsonObject("NameNLS").containsKey(vMapItem.getKey())) {
					vTypeNLS = iType.getJsonObject("NameNLS").getString(vMapItem.getKey());
				}
				if(vTypeNLS == null || vTypeNLS.isEmpty() || vTypeNLS.startsWith("emxFramework.")) {
					vTypeNLS = EnoviaResourceBundle.getTypeI18NString(context(), iName, vMapItem.getKey());
				}
				if(vTypeNLS.startsWith("emxFramework.")) {
					vTypeNLS = iName;
				}
				vMapItem.getValue().add("Type."+iName, vTypeNLS);
				visitAttributes(vMapItem.getKey(), iType, vMapItem.getValue());
			} catch(Exception e) {
				logger.info(">>ERROR<< Exception raised while processing type '{}'", iName, logger.isTraceEnabled() ? e : null);
			}
		}
	}


	@Override
	public void visitInterface(String iName, JsonObject iInterface) {
		for(Map.Entry<String, JsonObjectBuilder> vMapItem : results.entrySet()) {
			try {
				String vInterfaceNLS = null;
				if(iInterface.containsKey("NameNLS") && iInterface.getJsonObject("NameNLS").containsKey(vMapItem.getKey())) {
					vInterfaceNLS = iInterface.getJsonObject("NameNLS").getString(vMapItem.getKey());
				}
				if(vInterfaceNLS == null || vInterfaceNLS.isEmpty() || vInterfaceNLS.startsWith("emxFramework.")) {
					// Interfaces have no dedicated lookup, so the generic admin lookup is called
					// with the "Interface" kind.
					vInterfaceNLS = EnoviaResourceBundle.getAdminI18NString(context(), "Interface", iName, vMapItem.getKey());
				}
				if(vInterfaceNLS.startsWith("emxFramework.")) {
					vInterfaceNLS = iName;
				}
				vMapItem.getValue().add("Interface."+iName, vInterfaceNLS);
				visitAttributes(vMapItem.getKey(), iInterface, vMapItem.getValue());
			} catch(Exception e) {
				logger.info(">>ERROR<< Exception raised while processing interface '{}'", iName, logger.isTraceEnabled() ? e : null);
			}
		}
	}


	@Override
	public void visitRelationship(String iName, JsonObject iRelationship) {
		for(Map.Entry<String, JsonObjectBuilder> vMapItem : results.entrySet()) {
			try {
				String vRelationshipNLS = null;
				if(iRelationship.containsKey("NameNLS") && iRelationship.getJsonObject("NameNLS").containsKey(vMapItem.getKey())) {
					vRelationshipNLS = iRelationship.getJsonObject("NameNLS").getString(vMapItem.getKey());
				}
				if(vRelationshipNLS == null || vRelationshipNLS.isEmpty() || vRelationshipNLS.startsWith("emxFramework.")) {
					// Same generic admin lookup as interfaces, with the "Relationship" kind.
					vRelationshipNLS = EnoviaResourceBundle.getAdminI18NString(context(), "Relationship", iName, vMapItem.getKey());
				}
				if(vRelationshipNLS.startsWith("emxFramework.")) {
					vRelationshipNLS = iName;
				}
				vMapItem.getValue().add("Relationship."+iName, vRelationshipNLS);
				visitAttributes(vMapItem.getKey(), iRelationship, vMapItem.getValue());
			} catch(Exception e) {
				logger.info(">>ERROR<< Exception raised while processing relationship '{}'", iName, logger.isTraceEnabled() ? e : null);
			}
		}
	}


	/**
	 * Collectors.toMap gives no ordering guarantee, so the language order kept in results may be
	 * lost in the returned map.
	 */
	@Override
	public Map<String, JsonObject> done(String iPackage) {
		// Returns the NLS strings under a Map indexed with the language
		return results.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().build()));
	}

}
