/*
 * Base class for dictionary elements backed by a JSON object, holding their nature, name, source
 * JSON and owning dictionary, whose JSON factory and bad-request errors it reuses. It registers
 * translated names in a resources transaction while building a JSON echo of the values recorded.
 * Static helpers escape MQL strings, strip blanks, read typed JSON properties through
 * JsonUtilities and parse JSON text.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.util.JsonUtilities;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.text.StringCharacterIterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IPLMDictionaryJsonObject {

	/**
	 * Shared by all subclasses and logs under the IPLMDictionaryJson category.
	 */
	protected static Logger logger = LoggerFactory.getLogger(IPLMDictionaryJson.class);
	protected String _newline;
	protected boolean _onODT = false;
	protected String _nature = null;
	protected String _name = null;
	protected JsonObject _jsonObject = null;
	public IPLMDictionaryJson _dictionaryJson = null;
	
	/**
	 * Requires _dictionaryJson to be set, otherwise this throws NullPointerException.
	 */
	protected JsonBuilderFactory jsonFactory() {
		return _dictionaryJson._jsonFactory;
	}

	/**
	 * String.matches must cover the whole name; a null or non-matching name throws the exception
	 * built by the dictionary's badRequest.
	 */
	protected <T> String assertMatches(String pattern, String name, String errorMessage) {
		if (name != null && name.matches(pattern)) {
			return name;
		} else {
			throw(_dictionaryJson.badRequest(errorMessage));
		}
	}

	/**
	 * Name and Nature are required string members: jakarta getString throws NullPointerException
	 * when one is missing and ClassCastException when it is not a string; a null object leaves
	 * both null.
	 */
	public IPLMDictionaryJsonObject(IPLMDictionaryJson dictionaryJson, JsonObject jsonObject) {
		_newline = System.getProperty("line.separator");
		_dictionaryJson = dictionaryJson;
		_jsonObject = jsonObject;
		if (_jsonObject != null) {
			_name = _jsonObject.getString("Name");
			_nature = _jsonObject.getString("Nature");
		}
	}
	
	public IPLMDictionaryJsonObject(String nature, IPLMDictionaryJson dictionaryJson, JsonObject jsonObject, String name) {
		_newline = System.getProperty("line.separator");
		_dictionaryJson = dictionaryJson;
		_jsonObject = jsonObject;
		_nature = nature;
		_name = name;
	}

	public JsonObject getJsonObject() {
		return _jsonObject;
	}

	public static boolean dmsStatusEnabled() {
		return IPLMDictionaryJson.dmsStatusEnabled();
	}

	/**
	 * Registers the key under the resource with a per-language callback: a JSON string is echoed
	 * and returned, an explicit JSON null returns null without echo, and any other case throws
	 * NoSuchElementException, echoing the default translation first when one exists. Entries reach
	 * the returned builder only when the transaction invokes the callback; with no language
	 * dictionary nothing is registered and the builder stays empty.
	 */
	protected JsonObjectBuilder recordTranslation
	(IPLMDictionaryResourcesUpdater.Transaction<?> translation,
		 String resource,
		 String key,
		 JsonObject jsonLanguageDictionary) {

		final JsonObjectBuilder jsonTranslation = jsonFactory().createObjectBuilder();
		if (jsonLanguageDictionary != null) {
			translation.add(resource, key, (language, defaultTranslation) -> {
						JsonValue jsonTranslationValue = jsonLanguageDictionary.get(language);
						if (jsonTranslationValue != null && jsonTranslationValue.getValueType() == JsonValue.ValueType.STRING) {
							String translationValue = ((JsonString) jsonTranslationValue).getString();
							jsonTranslation.add(language, translationValue);
							return translationValue;
						} else if (jsonTranslationValue != null && jsonTranslationValue.getValueType() == JsonValue.ValueType.NULL) {
							return null;
						} else if (defaultTranslation != null) {
							jsonTranslation.add(language, defaultTranslation);
						}
						throw new NoSuchElementException();
					}
			);
		}

		return jsonTranslation;
	}

	/**
	 * Prefixes the key with the category only for a non-empty category and a non-null application
	 * scope other than "Global" (any case), e.g. category "Part", key "Color", scope "Sales" gives
	 * "Part.Color", while scope "global" gives "Color".
	 */
	protected JsonObjectBuilder recordTranslation
	(IPLMDictionaryResourcesUpdater.Transaction<?> translation,
		 String resource,
		 String category,
		 String key,
		 String nameAppBasedAttributes,
		 JsonObject jsonLanguageDictionary) {
		if (category != null && !category.isEmpty() && nameAppBasedAttributes != null
			&& !nameAppBasedAttributes.equalsIgnoreCase("Global")) {
			return recordTranslation(translation, resource, category + "." + key, jsonLanguageDictionary);
		} else {
			return recordTranslation(translation, resource, key, jsonLanguageDictionary);
		}
	}
	
	/**
	 * Looks up NameNLS with this object's JSON and then the NLS mapping as scopes, records it
	 * under resource _nature with prefix as category and _name as key, and attaches the echo under
	 * "NameNLS" when a builder is supplied.
	 */
	public void updateTranslation
	(IPLMDictionaryResourcesUpdater.Transaction<?> translation,
		 String prefix,
		 String nameAppBasedAttributes,
		 JsonObject jsonNLSMapping,
		 JsonObjectBuilder jsonTranslation) {

		final JsonObject jsonLanguageDictionary = getJsonObject("NameNLS", null, _jsonObject, jsonNLSMapping);
		final JsonObjectBuilder jsonRecordTranslation
			= recordTranslation(translation, _nature, prefix, _name, nameAppBasedAttributes, jsonLanguageDictionary);

		if (jsonTranslation != null) {
			jsonTranslation.add("NameNLS", jsonRecordTranslation);
		}
	}

	/**
	 * Removes every whitespace run; with convert, '/' also becomes '@', e.g. "My Type/A" gives
	 * "MyType@A"; null stays null.
	 */
	protected static String removeBlankFromString(String title, boolean convert) {
		String regex = "\\s+";
		if (title == null)
			return null;
		else if (convert == true) {
			String obj=title.replaceAll(regex, "");
			obj=obj.replaceAll("/", "@");
			return (obj);
		} else {
			return title.replaceAll(regex, "");
		}
	}

	/**
	 * Backslash-escapes double quotes, single quotes and backslashes, e.g. a"b becomes a\"b; an
	 * empty string yields an empty string and a null argument throws NullPointerException.
	 */
	public static String escapeMQL(String name_in){
		final StringBuffer buf= new StringBuffer();
		final StringCharacterIterator iterator = new StringCharacterIterator(name_in);
		for(char c = iterator.current(); c !=StringCharacterIterator.DONE;c=iterator.next() )
		{
			switch(c){
			case '"': 
				buf.append("\\\"");
				break;
			case '\'':
				buf.append("\\'");
				break;
			case '\\':
				buf.append("\\\\");
				break;
			default:
				buf.append(c);
			}
			}
	        return buf.toString();
	}	

	
	/**
	 * These accessors pass the attribute name, default and scope list straight to JsonUtilities.
	 */
	protected static JsonObject getJsonObject(String attributeName, JsonObject defaultObject, JsonValue... jsonPropertyScope) {
		return JsonUtilities.getJsonObject(attributeName, defaultObject, jsonPropertyScope);
	}
	
	public static JsonArray getJsonArray(String attributeName, JsonArray defaultArray, JsonValue... jsonPropertyScope) {
		return JsonUtilities.getJsonArray(attributeName, defaultArray, jsonPropertyScope);
	}
	
	protected static String getJsonString(String attributeName, String defaultString, JsonValue... jsonPropertyScope) {
		return JsonUtilities.getJsonString(attributeName, defaultString, jsonPropertyScope);
	}

	protected static int getJsonInteger(String attributeName, int defaultInt, JsonValue... jsonPropertyScope) {
		return JsonUtilities.getJsonInteger(attributeName, defaultInt, jsonPropertyScope);
	}

	protected static long getJsonLong(String attributeName, long defaultLong, JsonValue... jsonPropertyScope) {
		return JsonUtilities.getJsonLong(attributeName, defaultLong, jsonPropertyScope);
	}
	
	protected static Boolean getJsonBoolean(String attributeName, Boolean defaultBoolean, JsonValue... jsonPropertyScope) {
		return JsonUtilities.getJsonBoolean(attributeName, defaultBoolean, jsonPropertyScope);
	}
	
	/**
	 * Null or empty text returns null, and so does any parse failure, including text whose top
	 * level is not an object, so no exception leaves this method.
	 */
	public static JsonObject getJsonObjectFromString(String sJSON) throws Exception {
		if (sJSON == null || sJSON.isEmpty()) {
			return null;
		}
		try (JsonReader reader = Json.createReader(new StringReader(sJSON))) {
			return reader.readObject();
		} catch (Exception ex) {
			return null;
		}
	}
}
