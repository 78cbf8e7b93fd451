/*
 * Static helpers behind a dictionary web service. The first group turns select and filter query
 * strings into a list and a map, writes filtered attribute descriptions with translated names into
 * JSON, and wraps failures into JSON error responses. The second group finds the interfaces whose
 * IPML.Automatic property is Yes and counts, for each type or relationship they customize, the
 * objects still lacking them; it then adds the missing interfaces in commits of _streamSize
 * objects. getTypesExt produces the JSON that propagateAttributes consumes, and
 * propagateProperties chains the two. The third group locates and caches the full-text search URLs
 * and drives index-model updates, keeping their status as JSON in a program property so a second
 * update is rejected while one is recorded as ongoing.
 */
package com.lanvebex.iPLMDictionaryUnification.util;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryMatrixUtilities;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.jsystem.util.Sys;
import com.matrixone.search.index.ConfigModeler;
import com.matrixone.search.index.IndexUpdateHelper;
import com.matrixone.search.index.SetConfigLockException;
import com.matrixone.search.index.config.Config;
import com.matrixone.search.index.config.Connection;
import com.matrixone.search.index.config.CrawlerConfig;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.spi.JsonProvider;
import jakarta.ws.rs.core.Response;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import matrix.db.BusinessInterface;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.Vault;
import matrix.util.MQLExecParams;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IPLMDicoUtils
{
	private static Logger logger= LoggerFactory.getLogger(IPLMDicoUtils.class);
	
	/**
	 * Line terminator appended after each generated MQL statement in mode 2 of
	 * propagateAttributes, taken from the running JVM.
	 */
	protected static String _newline = System.getProperty("line.separator");
	
	protected String _fileSeparator = System.getProperty("file.separator");
	
	/**
	 * Fallback threshold for canBeModified when neither the "threshold" environment variable nor
	 * the "threshold" MQL expression gives a value; at 0 only types with no indexed object pass.
	 */
	private static int _AuthorizedThreshold = 0;
	
	/**
	 * Read once at class load: when the PLMDictionary_UsegetLanguage environment variable exists,
	 * getLanguageFromContext returns the bare language ("fr") instead of the full tag ("fr-FR").
	 */
	static boolean _oldLang=(Sys.getEnv("PLMDictionary_UsegetLanguage")!=null);
	
	/**
	 * Page size of the query iterators in propagateAttributes, and the number of processed objects
	 * after which it commits the frame transaction and, in mode 2, runs the batched MQL file.
	 */
	static final int _streamSize = 1000;
	// Types enum
	public enum IPLMDicoTypes
	{
		/**
		 * Only Attribute is used in this class, as the "type" value that fillDictionaryAttrInfo
		 * writes and filters on.
		 */
		Class, Interface, Extension, Pathtype, RelationClass, Attribute, Basic;
	}
	
	/**
	 * Parses aJsonStr as one JSON object and returns the strings of its array named aItemsName, in
	 * array order; for example {"types":["A","B"]} with "types" gives [A, B]. Every element must
	 * be a JSON string for getString to succeed.
	 */
	public static ArrayList<String> getItems(String aJsonStr, String aItemsName) {
		ArrayList<String> items = new ArrayList<String>();
		StringReader _sr = new StringReader(aJsonStr);
		JsonReader jsonReader = Json.createReader(_sr);
		JsonObject filterObj = jsonReader.readObject();
		// Close pending IO streams
		jsonReader.close();
		_sr.close();
		
		// Add valid items name to list
		JsonArray itemsArray = filterObj.getJsonArray(aItemsName);
		for (int i1 = 0; i1 < itemsArray.size(); ++i1) {
			items.add(itemsArray.getString(i1));
		}
		
		return items;
	}
	
	/**
	 * Appends to p_attributesArray one JSON object per attribute that passes every filter key and
	 * has at least one selected field. Each attribute goes through two passes: the filter pass
	 * computes only the values its keys need and caches them in the p_ locals, then the output
	 * pass reuses any non-empty cached value and computes the rest. Filters combine with AND
	 * across keys and OR across the values listed for a key. A null p_selectParam selects every
	 * field and a null p_filterParam disables filtering.
	 */
	public static void fillDictionaryAttrInfo(Context p_ctx
	                     , JsonBuilderFactory p_jsonFactory
	                     , JsonArrayBuilder p_attributesArray
	                     , List<IPLMDictionaryPublicAttributeItf> p_attributeList
	                     , Locale p_locale
	                     , String p_selectParam
	                     , String p_filterParam
	                     , boolean p_withInfo
	                     , boolean p_withSixW) throws MatrixException
	{
		// Select parameter
		List<String> select = getSelectList(p_selectParam);
		// Filter parameter
		HashMap<String, List<String>> filter = getFilterMap(p_filterParam);
		
		// Attributes info cache
		String p_name, p_type, p_lang, p_nls, p_range, p_6W, p_hasDefault;
		p_name = p_type = p_lang = p_nls = p_range = p_6W = p_hasDefault = null;

		// Attribute
		for (IPLMDictionaryPublicAttributeItf p_attr: p_attributeList) {
			// is Attribute complete
			boolean l_isEmpty = true;
			// Description
			JsonObjectBuilder l_descriptionObject = p_jsonFactory.createObjectBuilder();

			// name or internalName
			p_name = "";
			// Per-attribute reset: the output pass tests these for "" to decide whether the filter
			// pass already computed them, so an attribute's cached values never leak into the next
			// one.
			p_type = "";
			p_lang = "";
			p_nls = "";
			String p_fullname="";
			p_range = "";
			p_6W = "";
			String p_enumName="";
			p_hasDefault = "";
			// p_equalValues stays null unless the output pass fetches it; p_authorizedValues
			// starts empty and is filled only by an authorized-value filter.
			List<String> p_equalValues = null;
			// List
			HashMap<String, String> p_authorizedValues = new HashMap<String, String>();
			// Attribute range
			IPLMDictionaryPublicAttributeRangeItf p_attrAR = null;
			
			// Apply filter directly on value to save execution time
			boolean p_isValidAttribute = true;
			// An empty filter map, from a clause without " eq ", runs no check, so every attribute
			// passes. Keys come in HashMap order, and a failing key does not stop the remaining
			// keys from being evaluated and cached.
			if (filter != null) {
				for (String key : filter.keySet()) { 
					switch(key) {
					
					case "name" :
						// Fill name to verify filters
						p_name = p_attr.getName();
						// Filter on name
						if (isFiltered(key, p_name, filter)) {
							p_isValidAttribute = false;
						}
						break;
					case "type" :
						// Fill type to verify filters
						p_type = IPLMDicoTypes.Attribute.name();
						// Filter on type
						if (isFiltered(key, p_type, filter)) {
							p_isValidAttribute = false;
						}
						break;
					case "lang" :
						// Fill language to verify filters
						p_lang = p_locale.getLanguage();
						// Filter on language
						if (isFiltered(key, p_lang, filter)) {
							p_isValidAttribute = false;
						}
						break;
					case "nlsname" :
						// Fill nlsname to verify filters
						p_nls = p_attr.getNLSValue(p_ctx, null, p_lang, true);
						if(p_name.isEmpty()) {
							p_name=p_attr.getName();
						}
						// An NLS value that starts with the internal name is taken as
						// untranslated; x3DSpaceNlsResources is then tried under Attribute.<full
						// name>, then Attribute.BusinessType.<name>, falling back to the name
						// itself.
						if (p_nls.startsWith(p_name)){
							if(p_fullname.isEmpty()) {
								p_fullname=p_attr.getFullName(p_ctx);
							}
							p_nls=checkOthertranslationSources(p_ctx,p_name,"Attribute."+p_fullname ,"Attribute.BusinessType."+p_name,p_locale);
						}
						
						// Filter on nls name
						if (isFiltered(key, p_nls, filter)) {
							p_isValidAttribute = false;
						}

						break;
					// The range filter compares against the lowercased primitive name, while
					// filter values keep their case, so they must be written in lowercase to
					// match, e.g. "string".
					case "range" : 
						// Fill range to verify filters
						p_range = p_attr.getPrimitive(p_ctx).toLowerCase();
						// Filter on range
						if (isFiltered(key, p_range, filter)) {
							p_isValidAttribute = false;
						}
						break;
					// Without p_withSixW a sixw filter is only reported on standard output and
					// excludes nothing.
					case "sixw" :
						if (p_withSixW) {
							// Fill 6W
							p_6W = p_attr.getPropertyValue(p_ctx, "IPML.SIXW");
							// Filter on 6W
							if (isFiltered(key, p_6W, filter)) {
								p_isValidAttribute = false;
							}
						} else {
							System.out.println("cannot filter on sixW data without \"sixW\" parameter at true");
						}
						break;
					case "authorizedvaluename" : 
					case "authorizedvaluenls" :
						// Both authorized-value keys share this pass: the attribute is excluded as
						// soon as one authorized value's name, or its possibly recomputed
						// translation, is missing from the matching filter list. An attribute
						// without a range, or a call without p_withInfo, is not excluded.
						if (p_withInfo) {
							// Fill Authorized Values to verify filters
							if (p_attr.hasRangeDefined(p_ctx)) {
								if (p_attrAR == null) {
									// Get the attribute's range
									p_attrAR = p_attr.getRange(p_ctx);
								}
								
								p_authorizedValues = p_attrAR.getAllNLSValues(p_ctx, p_lang, true);
								if (p_enumName.isEmpty()) {
									p_enumName = p_attr.getPropertyValue(p_ctx, "IPML.RangeAsEnumName");
								}
								int p_i = 0;
								boolean p_isAuthorizedFiltered = false;
								// Iterates over a copy of the key set because the loop removes "0"
								// and replaces translations in p_authorizedValues.
								for (String av_name: new ArrayList<String>(p_authorizedValues.keySet())) {
									if (isFiltered("authorizedvaluename", av_name, filter)) {
										p_isAuthorizedFiltered = true;
										break;
									} else {
										String av_nls = p_authorizedValues.get(av_name);
										// With an enum name defined, the value "0" has no label:
										// it is dropped from the map but still advances p_i, the
										// position counter used to pick the enum token.
										if (av_name.equals("0") && p_enumName!=null) {
											p_i++;
											//no integer range label for 0
											p_authorizedValues.remove("0");
											continue;
										} else if (av_nls.equals(av_name) && p_enumName!=null){
											/*
											 * no translation for authorized values of integers type ranges
											 * create a new entry in LookupTable
											 */
											if(p_fullname.isEmpty()) {
												p_fullname=p_attr.getFullName(p_ctx);
											}
											// An untranslated value (translation equal to its
											// name) is looked up under Range.<full name>.<value>,
											// then Range.<enum name>.<token>, token being entry
											// p_i-1 of the ';'-separated
											// IPML.RangeAsEnumAuthorizedValues property. Example,
											// visiting "0", "1", "2" in the map's order with
											// tokens "Red;Blue": p_i is 1 at "1", giving Red, and
											// 2 at "2", giving Blue.
											String primary_string="Range."+p_fullname+"."+av_name,
												   secondary_string="",
				                                   enumtab=p_attr.getPropertyValue(p_ctx,"IPML.RangeAsEnumAuthorizedValues");
											if (enumtab!=null) {
												secondary_string="Range."+p_enumName +"."+enumtab.split(";")[p_i-1];
											}
											av_nls=checkOthertranslationSources(p_ctx,av_name,primary_string,secondary_string,p_locale);
											p_authorizedValues.put(av_name, av_nls);
										}
	
										if (isFiltered("authorizedvaluenls", av_nls, filter)) {
											p_isAuthorizedFiltered = true;
											break;
										} else {
											p_i += 1;
										}
									}
								}
								
								if (p_isAuthorizedFiltered) {
									p_isValidAttribute = false;
								}

							} else {
								System.out.println("No authorized values to filtered");
							}
							
						} else {
							System.out.println("cannot filter on authorized values data without \"info\" parameter at true");
						}
						break;
					case "hasdefault" :
						// Fill has Default to verify filters
						p_hasDefault = p_attr.hasDefault(p_ctx) ? "Yes" : "No";
						// Filter on has default
						if (isFiltered(key, p_hasDefault, filter)) {
							p_isValidAttribute = false;
						}
						break;
					default:
						System.out.println("Invalid filter parameter :" + key);
					}
				}
			} 
			
			// If the filter was correctly applied
			if (p_isValidAttribute) {
				//--------------------------------------------------------
				// Attribute's fields
				//--------------------------------------------------------
				
				if (isSelected("name", select)) {
					p_name = p_attr.getName();
					
					l_descriptionObject.add("name", p_name);
					// Export is not empty
					l_isEmpty = false;
				}
				
				if (isSelected("type", select)) {
					// Get Attribute's type if it was not already get
					if (p_type.isEmpty()) {
						p_type = IPLMDicoTypes.Attribute.name();
					}
					
					l_descriptionObject.add("type", p_type);
					// Export is not empty
					l_isEmpty = false;
				}
				
				if (isSelected("lang", select)) {
					// Get language if it was not already get
					if (p_lang.isEmpty()) {
						p_lang = p_locale.getLanguage();
					}
					
					l_descriptionObject.add("lang", p_lang);
					// Export is not empty
					l_isEmpty = false;
				}
				
				if (isSelected("nlsname", select)) {
					// Get NLS if it was not already get
					if (p_nls.isEmpty()) {
						// Same untranslated-name fallback as the nlsname filter. getNLSValue
						// receives p_lang, which holds the locale language only when the lang
						// filter or the lang field was processed before; otherwise it is "".
						p_nls = p_attr.getNLSValue(p_ctx, null, p_lang,true);
						if(p_name.isEmpty()) {
							p_name=p_attr.getName();
						}
						if (p_nls.startsWith(p_name)){
							if(p_fullname.isEmpty()) {
								p_fullname=p_attr.getFullName(p_ctx);
							}
							p_nls=checkOthertranslationSources(p_ctx,p_name,"Attribute."+p_fullname ,"Attribute.BusinessType."+p_name,p_locale);
						}
					}
					
					l_descriptionObject.add("nlsName", p_nls);
					// Export is not empty
					l_isEmpty = false;
				}

				if (isSelected("range", select)) {
					// Get range if it was not already get
					if (p_range.isEmpty()) {
						// Lowercased like in the range filter, so output and filter values use the
						// same form.
						p_range = p_attr.getPrimitive(p_ctx).toLowerCase();
					}
					
					l_descriptionObject.add("range", p_range);
					// Export is not empty
					l_isEmpty = false;
				}

				if (p_withSixW && isSelected("sixw", select)) {
					// Get 6W if it was not already get
					if (p_6W.isEmpty()) {
						p_6W = p_attr.getPropertyValue(p_ctx, "IPML.SIXW");
					}
					
					// A null 6W property is written as "" because JsonObjectBuilder.add does not
					// accept a null String value.
					if (p_6W == null) {
						p_6W = "";
					}
					
					l_descriptionObject.add("6W", p_6W);
					// Export is not empty
					l_isEmpty = false;
				}
				
				//--------------------------------------------------------
				// Attribute's information
				//--------------------------------------------------------
				if (p_withInfo && (isSelected("authorizedvaluename", select) || isSelected("authorizedvaluenls", select))) {
					// Create array for authorized values
					JsonArrayBuilder l_authorizedArray = p_jsonFactory.createArrayBuilder();
					// Create the authorized value object
					JsonObjectBuilder l_AVobject = p_jsonFactory.createObjectBuilder();
					// Attributes without a range get no AuthorizedValues key at all, even when
					// those fields are selected.
					if (p_attr.hasRangeDefined(p_ctx)) {
						// When the filter pass already filled p_authorizedValues, it is reused as
						// is, with "0" already removed and translations resolved; otherwise the
						// values are fetched and resolved below.
						if (isSelected("authorizedvaluenls", select)){
							// Get range if it was not already done
							if (p_authorizedValues == null || p_authorizedValues.isEmpty()) {
								
								if (p_attrAR == null) {
									// Get the attribute's range
									p_attrAR = p_attr.getRange(p_ctx);
								}

								HashMap<String, String> p_authorizedNLSValues = p_attrAR.getAllNLSValues(p_ctx, p_lang, true);
								
								if (p_enumName.isEmpty()) {
									p_enumName = p_attr.getPropertyValue(p_ctx, "IPML.RangeAsEnumName");
								}
								int p_i = 0;
	
								// Same "0" skip and Range fallback as in the filter pass, with p_i
								// counted the same way; a "0" entry is not written to the output.
								for (String authorizedValue: p_authorizedNLSValues.keySet()) {
									if (authorizedValue.equals("0") && p_enumName!=null) {
										p_i++;
									}  else {
										String nls = p_authorizedNLSValues.get(authorizedValue);
										if (nls.equals(authorizedValue) && p_enumName!=null){
											if(p_fullname.isEmpty()) {
												p_fullname=p_attr.getFullName(p_ctx);
											}
											String primary_string="Range."+p_fullname+"."+authorizedValue,
												   secondary_string="",
				                                   enumtab=p_attr.getPropertyValue(p_ctx,"IPML.RangeAsEnumAuthorizedValues");
											if (enumtab!=null) {
												secondary_string="Range."+p_enumName+"."+enumtab.split(";")[p_i-1];
											}
											nls=checkOthertranslationSources(p_ctx,authorizedValue,primary_string,secondary_string,p_locale);
											p_authorizedNLSValues.put(authorizedValue, nls);
										}
										p_i++;
										// The Name member is written only when authorizedvaluename
										// is also selected; NLS is always written in this branch.
										if (isSelected("authorizedvaluename", select)) {
											l_AVobject.add("Name", authorizedValue);
										}
										l_AVobject.add("NLS", nls);
										l_authorizedArray.add(l_AVobject);
									}
									
								}
									
							} else {
								for (String authorizedValue: p_authorizedValues.keySet()) {
									if (isSelected("authorizedvaluename", select)) {
										l_AVobject.add("Name", authorizedValue);
									}
									l_AVobject.add("NLS", p_authorizedValues.get(authorizedValue));
									l_authorizedArray.add(l_AVobject);
								}
							}
						} else  {
							// With only authorizedvaluename selected, the range's equal values are
							// listed as Name entries without any translation.
							if (isSelected("authorizedvaluename", select)) {
								// Get range if it was not already done
								if (p_equalValues == null) {
									if (p_attrAR == null) {
										// Get the attribute's range
										p_attrAR = p_attr.getRange(p_ctx);
									}
									
									p_equalValues = p_attrAR.getEqualValues(p_ctx);
								}

								for (String equalValue: p_equalValues) {
									l_AVobject.add("Name", equalValue);
									l_authorizedArray.add(l_AVobject);
								}
							}
						}
						
						// Add the authorized values array
						l_descriptionObject.add("AuthorizedValues", l_authorizedArray);
						
						// Export is not empty
						l_isEmpty = false;
					}
				}
				
				//--------------------------------------------------------
				// Other Information
				//--------------------------------------------------------
				if (isSelected("hasdefault", select)) {
					// Get attribute has default property if it was not already invoked
					if (p_hasDefault.isEmpty()) {
						p_hasDefault = p_attr.hasDefault(p_ctx) ? "Yes" : "No";
					}
					
					l_descriptionObject.add("HasDefault", p_hasDefault);
					// Export is not empty
					l_isEmpty = false;
				}

				
				// Add object only if not empty 
				if (!l_isEmpty) {
					// An attribute for which no selected field applied, e.g. a select of only
					// "sixw" without p_withSixW, is left out of the array.
					p_attributesArray.add(l_descriptionObject);
				}
			}
		}
	}

	/**
	 * The overloads fill in defaults, code "100" and HTTP status 500 when not given, and for the
	 * message-only forms an empty type and no exception, all ending in the six-argument version.
	 */
	public static Response returnError(String code, String title, String message, String type,
			Exception e) {
		return returnError(code, title, message, type, e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}

	public static Response returnError(String title, String message, String type,
			Exception e, int status) {
		return returnError("100", title, message, type, e, status);
	}

	public static Response returnError(String title, String message, String type,
			Exception e) {
		return returnError("100", title, message, type, e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}

	/**
	 * Writes code, Message, MessageException, ExceptionType and StackTrace, finalizes them into
	 * one object added back under "error", and sends the builder's final object as the entity with
	 * the given status.
	 */
	public static Response returnError(String code, String title, String message, String type,
			Exception e, int status) {

		// StackTrace
		String strace = "";
		// Without an exception the trace is "", so StackTrace holds only the two wrapping markers.
		if (null != e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			strace = sw.toString();
		}

		JSONBuilder p_error = new JSONBuilder();
		p_error.addFieldInJSONObject("code", code);
		p_error.addFieldInJSONObject("Message", title);
		p_error.addFieldInJSONObject("MessageException", "\\n" + message + "\\n");
		p_error.addFieldInJSONObject("ExceptionType", type);
		// The "\\n" in source is the two characters backslash and n, not a newline. Message and
		// trace are wrapped in that pair, and backslash-n sequences already in the trace get their
		// backslash doubled, while real line breaks stay.
		p_error.addFieldInJSONObject("StackTrace", "\\n" + strace.replace("\\n", "\\\\n") + "\\n");
		p_error.addFieldInJSONObject("error", p_error.finalizeJSONObject(), true);

		return Response.status(status).entity(p_error.finalizeJSONObject()).build();
	}

	public static Response returnError(String message) {
		return returnError(message, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
	}

	public static Response returnError(String message, int status) {
		return returnError("100", message, status);
	}

	public static Response returnError(String code, String message, int status) {
		return returnError(code, message, "", "", null, status);
	}

	/**
	 * Removes all whitespace, lowercases and splits on commas: " Name, NLSName " gives [name,
	 * nlsname]. A null parameter returns null, which isSelected reads as select-all; the list is
	 * fixed-size.
	 */
	public static List<String> getSelectList(String p_selectParam) {
		List<String> p_select = null;
		if (null != p_selectParam) {
			p_select = Arrays.asList((p_selectParam.replaceAll("\\s+","").toLowerCase()).split(","));
		}
		return p_select;
	}

	/**
	 * Parses e.g. "name eq a,b and range eq string" into {name=[a, b], range=[string]}. Clauses
	 * split on the exact lowercase " and ", keys are lowercased but values keep their case, and a
	 * repeated key keeps its last values. Null input returns null, meaning no filtering.
	 */
	public static HashMap<String, List<String>> getFilterMap(String p_filterParam) {
		HashMap<String, List<String>> p_filter = null;
		// Parse filters
		try {
			if (null != p_filterParam) {
				p_filter = new HashMap<String, List<String>>();
				List<String> p_values = null;
				String[] splitOR;
				// Split by "and" then by " eq "
				for (String filter : p_filterParam.split(" and ")) {
					// A clause without " eq " makes the whole result an empty map, which filters
					// nothing, even when earlier clauses parsed.
					if (filter.contains(" eq ")) {
						splitOR = filter.split(" eq ");
						// Split the value list on "," and add it to the name key
						for (int i = 0; i < splitOR.length; i += 2) {
							// "name eq a eq b" splits into three parts, so the second pair reads
							// past the array; "name eq " loses its trailing empty part and fails
							// the same way. The exception is caught below and the result becomes
							// null.
							p_values = Arrays.asList((splitOR[i+1]).split(","));
							p_filter.put(splitOR[i].toLowerCase(),p_values);
						}
					} else {
						// Empty map in case of invalid filter parameter
						return new HashMap<String, List<String>>();
					}
				}
			}
		} catch (Exception e) {
			System.out.println("Error during filter parsing : "+ p_filterParam);
			e.printStackTrace();
			p_filter = null;
		}

		return p_filter;
	}
	
	/**
	 * A null name is compared as "". Matching is exact against the lowercased select list, so
	 * callers pass lowercase names such as "nlsname".
	 */
	public static boolean isSelected(String p_name, List<String> p_select) {
		if (p_name == null ) {
			p_name = "";
		}
		
		if (p_select == null || p_select.contains(p_name)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true when the value must be excluded: the key has a value list and the value equals
	 * none of its entries, case-sensitively. A null map or a key without a list never excludes.
	 * Example: {range=[string]} excludes "integer" and keeps "string".
	 */
	public static boolean isFiltered(String p_key, String p_value, HashMap<String, List<String>> p_filter) {
		if (p_value == null ) {
			p_value = "";
		}
		
		if (p_filter == null || p_filter.get(p_key) == null) {
			return false;
		}
		
		for (String v : p_filter.get(p_key)) {
			if (p_value.equals(v)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Leaves ctx in an update transaction: starts one when none is active, aborts a read
	 * transaction and starts an update one, and keeps an existing update transaction. An aborting
	 * or unrecognized state throws a MatrixException after the switch; failures of start or abort
	 * are rethrown with an added message.
	 */
	public static void restartTransaction(Context ctx) throws MatrixException {
		String l_error = "";
		int l_txType = ctx.getTransactionType();
		
		try {
			switch(l_txType) {
			case matrix.db.Context.TRANSACTION_TYPE_INACTIVE :
				// Start a READ/UPDATE transaction 
				ctx.start(true);
				break;
			case matrix.db.Context.TRANSACTION_TYPE_READ : 
				// Start a READ/UPDATE transaction with close read transaction before
				ctx.abort();
				ctx.start(true);
				break;
			case matrix.db.Context.TRANSACTION_TYPE_UPDATE : 
				break;
			case matrix.db.Context.TRANSACTION_TYPE_ABORTING : 
				System.out.println("Transaction aborting : error");
				l_error = "Transaction must not be 'TRANSACTION_TYPE_ABORTING' at this point";
				break;
			default :
				l_error = "Transaction must be 'TRANSACTION_TYPE_INACTIVE' after commit";
				break;
			}
		} catch (MatrixException e) {
			e.addMessage("Error during restart transaction");
			throw e;
		}

		if (!l_error.isEmpty()) {
			throw new MatrixException(l_error);
		}
	}

	/**
	 * Prints the transaction type, followed by p_debug when non-empty, and returns the raw code;
	 * an unrecognized code prints an empty label.
	 */
	public static int traceCtxTransaction(Context ctx, String p_debug) throws Exception {
		String l_out = "";
		// Type of actual transaction
		int l_txType = ctx.getTransactionType();

		switch(l_txType) {
		case matrix.db.Context.TRANSACTION_TYPE_READ : 
			l_out="TRANSACTION_TYPE_READ";
			break;
		case matrix.db.Context.TRANSACTION_TYPE_UPDATE : 
			l_out="TRANSACTION_TYPE_UPDATE";
			break;
		case matrix.db.Context.TRANSACTION_TYPE_ABORTING : 
			l_out="TRANSACTION_TYPE_ABORTING";
			break;
		case matrix.db.Context.TRANSACTION_TYPE_INACTIVE :
			l_out="TRANSACTION_TYPE_INACTIVE";
			break;
		default :
			break;
		}

		l_out=">> Context: Transaction type = '"+l_out+"'";
		if(p_debug!=null && !p_debug.isEmpty()){
			l_out += " " + p_debug;
		}
		System.out.println(l_out);

		return l_txType;
	}
	
	/**
	 * Lists the interfaces whose IPML.Automatic property is Yes, prints their types, relationships
	 * and attributes, and merges them into p_attr, one entry per type or relationship with its
	 * translated name, nature and the sets of extensions and attribute labels of every interface
	 * customizing it. For each entry kept by set_type it counts all objects and those missing at
	 * least one extension. Returns Result (JSON text), url, ODT (trace text or "false") and
	 * nTotal, the sum of missing counts.
	 */
	public static Map<String, String> getTypesExt(Context context,String lang, boolean debug,String url,Collection<String> set_type) throws MatrixException, SAXException, IOException, ParserConfigurationException, Exception {
		Map<String, String> result = new HashMap<String, String>();

		boolean p_trace = debug;

		// Mql command for printing interface
		String mqlCmd = null;
		String p_mqlRes = null;
		JSONBuilder json=new JSONBuilder();
		JSONBuilder sub_json=new JSONBuilder();
		// Map <type, attributes, extensions>
		Map<String, Object> p_attr = new HashMap<String, Object>();
		MQLCommand mqlCommand = new MQLCommand();
		String p_url="";
		int n_Total=0;
		SimpleDateFormat df = new SimpleDateFormat("[dd-MM-yy hh:mm:ss.SSS]"); 
		long threadID= Thread.currentThread().getId();
		//set flag
		boolean isMT = Boolean.parseBoolean(Sys.getEnvEx("MX_IS_MULTI_TENANT_SYSTEM"));
		//StringBuffer to put the ODT 
		StringBuffer p_odtInfo = new StringBuffer();

		try
		{
			// Start
			Date now = new Date();
			System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+context.getTenant()+" -- "+context.getTenantUid()+",userID="+context.getUser()+",role="+context.getRole() + "]"+":>> Pushing Context");	
			// The context is pushed here and popped in the finally block, so every query below
			// runs under the pushed context.
			context = IPLMDicoUtils.myWidgetAuthenticate(context,true);
			
			String ctxTenant=context.getTenant(),
				   ctxTenantOID=context.getTenantUid(),
				   ctxUser=context.getUser(),
				   ctxRole=context.getRole(),
				   searchURL="";
			
			// Use the FTS url given as parameter instead of calling the "getFTSURL" method
			if (url != null && !url.isEmpty()) {
				// A non-empty url parameter skips getFTSURL and its per-tenant cache.
				now = new Date();
				System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+ctxUser+",role="+ctxRole + "]"+":>> INFO getExalead services URL from static variable");
				searchURL=url;
			} else {
				now = new Date();
				System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+ctxUser+",role="+ctxRole + "]"+":>> INFO getExalead services URL from searchIndex");
				searchURL=IPLMDicoUtils.getFTSURL(context);
			}
			
			now = new Date();
			System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+ctxUser+",role="+ctxRole + "]"+":>> INFO Exalead URL :"+searchURL);
				
			// The ADL_ODT_UUID environment variable forces tracing on, whatever debug was.
			if (System.getenv("ADL_ODT_UUID")!=null){
				p_trace=true;
			}
			// Start ODT
			if (p_trace) {
				now = new Date();
				p_odtInfo.append(df.format(now)+" Begining of search code execution \n");
			}

	
			System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+ctxUser+",role="+ctxRole + "]"+":>> INFO List the automatic deployment extensions");
			//Search the automatic deployment extensions only
			mqlCmd = "list property name '$1' value '$2';";
			// The property name and value are bound to $1 and $2 rather than written into the
			// command text.
			List<String> mqlArgs = Arrays.asList("IPML.Automatic","Yes");

			//execute the query
			boolean isListOK = mqlCommand.executeCommand(context, false, false, false, mqlCmd, mqlArgs);
			p_odtInfo.append("list property name IPML.Automatic value Yes"+"\n");

			//Verify if list property query worked
			if (!isListOK) {
				throw new MatrixException("Error with the searching automatic extensions query : " + mqlCommand.getError());
			}

			//get the result of the query
			p_mqlRes = mqlCommand.getResult();
			List<String> listprop = new ArrayList<>();
			if (!p_mqlRes.isEmpty()) {
				listprop=Arrays.asList(p_mqlRes.split("\\n"));

				//treat the result for every deployment extension to obtain it's type, attribute and relation
				System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+ctxUser+",role="+ctxRole + "]"+":>> INFO Retrieving metatype and attribute for each extensions");
				for (int i = 0; i < listprop.size(); i++) {

					//get interface name
					String l_output=listprop.get(i);
					// Each listed line must contain " interface <name> value "; the name is the
					// text between these markers, and a line without " interface " throws
					// ArrayIndexOutOfBoundsException.
					String l_output2=l_output.split(" interface ")[1];
					// On a multi-tenant system (MX_IS_MULTI_TENANT_SYSTEM true) only interfaces
					// named XP_..._Ext go on; elsewhere every listed interface does.
					String l_interface=l_output2.split(" value ")[0];

					// only XP_*_Ext for mt platform
					if(!isMT || (isMT && l_interface.startsWith("XP_") && l_interface.endsWith("_Ext"))) {
						String l_type="";
						
						//get output for debug ODT
						p_odtInfo.append(l_output+"\n");
						//execute the print query
						mqlCmd = "print interface $1 select type relationship attribute;";
						mqlArgs = Arrays.asList(l_interface);

						isListOK = mqlCommand.executeCommand(context, mqlCmd, mqlArgs);
						p_odtInfo.append("print interface "+l_interface+" select type relationship attribute\n");

						String l_res="";

						if (!isListOK) {
							throw new MatrixException("Error with the print interface "+l_interface+" query : " + mqlCommand.getError());
						}

						p_mqlRes = mqlCommand.getResult();
						
						//check if print interface query worked
						if (p_mqlRes.isEmpty()) {
							// An automatic interface whose print returns nothing stops the whole
							// call with a MatrixException.
							throw new MatrixException("Interface "+l_interface+" do not customize type or relationship");
						}

						//separate the lines of the result
						String [] resultline=p_mqlRes.split("\\n");
						List<String> attributes=new ArrayList<String>();

						//this map contain the type/rel as a key and a map with (NLS: value) and (nature: value) as a result
						Map<String, Map<String,String>> typeRel=new HashMap<>();

						//read each line to determine if they are a type , relationship or attribute
						for (int j=1;j< resultline.length;j++) {
							//p_odtInfo for debuging odt
							p_odtInfo.append(resultline[j]+"\n");

							//separate the line in 2 parts by "=" to get the nature and the name of element
							String [] resultelement=resultline[j].split(" = ");
							// Lines from the second onward are read; each splits on " = " into a
							// nature (type, relationship or attribute) and an element name.
							String nature=resultelement[0].replaceAll("\\s+", "");
							String elem =resultelement[1];

							if (!nature.equals("attribute")) {
								String NLS="";
								Map<String,String> map_resultelem=new HashMap<>();
								String closepart="";

								if (nature.equals("type")) {
									NLS=EnoviaResourceBundle.getTypeI18NString(context,elem, lang);
									closepart="Type";
								} else if (nature.equals("relationship")) {
									NLS=EnoviaResourceBundle.getMXI18NString(context,elem, "", lang,"Relation");
									closepart="Relation";
								}
								//get the translated NLS correctly
								String NLSresource ="";
								// A translation still starting with emxFramework. is treated as
								// missing and x3DSpaceNlsResources.<Type|Relation>.<name> is
								// tried; when that lookup returns its own key, or the translation
								// is empty, the raw element name is used.
								if (NLS.startsWith("emxFramework.")) {
									NLSresource=  "x3DSpaceNlsResources." + closepart + "."+ elem  ;
									NLS = EnoviaResourceBundle.getProperty(context,"x3DSpaceNlsResources",new Locale(lang), NLSresource);
								}
								if (NLS.equals(NLSresource)) {
									NLS=elem;
								}
								map_resultelem.put("NLS", NLS);
								map_resultelem.put("Nature", nature);
								typeRel.put(elem,map_resultelem);

							} else {
								//for attribute, get the NLS directly
								String attr="";
								String NLS=EnoviaResourceBundle.getAttributeI18NString(context,elem, lang);

								//try interface+elem if we can't find the resource
								if (NLS.startsWith("emxFramework.")){
									// Attribute labels try the plain attribute name, then
									// <interface>.<attribute>, and fall back to the raw name; the
									// label, not the name, goes into the Att set.
									NLS=EnoviaResourceBundle.getAttributeI18NString(context,l_interface+"."+elem, lang);
								}
								attr=(NLS.startsWith("emxFramework.")? elem :NLS);
								attributes.add(attr);
							}
						}

						//read each type/rel in the map 
						for (String elem_type : typeRel.keySet()) {
							// A type or relationship customized by several automatic interfaces
							// gets one entry: later interfaces add to its Ext and Att sets, while
							// NLS and Nature come from the first interface seen.
							if (p_attr.get(elem_type)==null) {
								//a place for the attribute and extension
								Map<String, Object> p_attrExt=new HashMap<String, Object>();
								Map<String,String> map_resultelem=typeRel.get(elem_type);
								//get the NLS value and nature
								p_attrExt.put("NLS", map_resultelem.get("NLS"));
								p_attrExt.put("Nature", map_resultelem.get("Nature"));
								//add the list of extension and attribute
								HashSet<String> ext_list= new HashSet<String>();
								HashSet<String> attr_list= new HashSet<String>();
								p_attrExt.put("Ext", ext_list);
								p_attrExt.put("Att", attr_list);
								p_attr.put(elem_type,p_attrExt);
							}
							HashSet<String> ext_list=(HashSet<String>) ((Map<String, Object>)p_attr.get(elem_type)).get("Ext");
							ext_list.add(l_interface);

							HashSet<String> attr_list=(HashSet<String>) ((Map<String, Object>)p_attr.get(elem_type)).get("Att");
							for (String attr : attributes) {
								attr_list.add(attr);
							}
						}
					}
				}

				/*
				 *  Evaluate the number of objects to treat
				 */
				Date start = new Date();
				if (p_trace){
					System.out.println("+ INFO Time to treat "+listprop.size()+ " extensions : "+(start.getTime()-now.getTime())+"ms");
					p_odtInfo.append("+Time to treat "+listprop.size()+ " extensions : "+(start.getTime()-now.getTime())+"ms\n");
				}

				Set<String> set_types=p_attr.keySet();
				Date now_count= new Date();
				System.out.println(now_count.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+ctxUser+",role="+ctxRole + "]:>> INFO EVAL COUNT of objects number to treat");
				for (String ctype: set_types) {
					// set_type narrows the counting and output to the names it contains; null
					// keeps every entry.
					if ((set_type == null) || set_type.contains(ctype)) {
						Map<String, Object> ext=(Map<String, Object>) p_attr.get(ctype);
						String typeNLSName=(String) ext.get("NLS");
						String typeNatureName=(String) ext.get("Nature");
						String whereClause="";

						//List the extension definied for this type/relation
						ArrayList<String> ext_list= new ArrayList<String>();
						HashSet<String> extset=(HashSet<String>) ext.get("Ext");
						for(String ctypeext: extset) {

							// Builds "(interface[A]==TRUE AND interface[B]==TRUE)" over all
							// extensions of the entry; only relationships use it, to count
							// connections that already have every extension.
							if (whereClause.isEmpty()) {
								whereClause="(interface["+ctypeext+"]==TRUE";
							} else {
								whereClause+= " AND interface["+ctypeext+"]==TRUE";
							}
							ext_list.add(ctypeext);
						}

						whereClause+=")";

						// define the search request  
						String ctypeNature=(String) ext.get("Nature");
						String mql="";
						String act="";
						String total="";
						int total_obj=0;
						int obj_ext=0;
						List<String> mql_param = new ArrayList<>();

						//if it's a type
						if (ctypeNature.equals("type")) {
							// Types are counted through the search service: first all indexed
							// objects of the type, then those lacking at least one interface of
							// ext_list.
							Date eval_start =new Date();
							total_obj=Integer.parseInt( getNHits(context,searchURL,ctypeNature,ctype,null));
							Date eval_end =new Date();
							System.out.println("+ INFO Time to treat "+ctype+" : "+((eval_end.getTime()-eval_start.getTime()))+"ms");
							obj_ext=Integer.parseInt( getNHits(context,searchURL,ctypeNature,ctype,ext_list));
							eval_start = eval_end;
							eval_end =new Date();
							System.out.println("+ INFO Time to treat "+ctype+" with whereclause : "+((eval_end.getTime()-eval_start.getTime()))+"ms");
						} else {
							//else eval every object for each non treated type
							Date eval_start =new Date();
							// Relationships are counted with MQL: all connections of the type,
							// then those matching whereClause; obj_ext is the difference. Example:
							// 120 connections, 80 carrying every extension, gives 40 to fix.
							mql="eval expr '$1' on " +"query connection type '$2'";
							mql_param.add("count TRUE");
							mql_param.add(ctype);
							p_odtInfo.append("eval expr 'count TRUE' on 'query connection type "+ctype+"'"+"\n");
							System.out.println("eval expr 'count TRUE' on 'query connection type "+ctype+"'");
							
							isListOK = mqlCommand.executeCommand(context, mql, mql_param);
							//check the info
							if (!isListOK) {
								throw new MatrixException(mqlCommand.getError());
							}

							total=mqlCommand.getResult().replaceAll("\\n", "");
							p_odtInfo.append(total+"\n");
							total_obj=Integer.parseInt(total);
							Date eval_end =new Date();
							System.out.println("+ INFO Time to treat "+ctype+" : "+((eval_end.getTime()-eval_start.getTime()))+"ms");
							
							//get the number of objects non configured correctly
							mql="eval expr '$1' on " +"query connection type '$2'";
							System.out.println("eval expr 'count TRUE' on 'query connection type "+ctype+"' where "+whereClause);
							// mql_param grows to three values, so the same list binds $1 to $3 in
							// the second command, which appends " where $3".
							mql_param.add(whereClause);

							//check info
							isListOK = mqlCommand.executeCommand(context, mql+" where $3", mql_param);

							if (!isListOK) {
								throw new MatrixException(mqlCommand.getError());
							}

							//get total and debug for ODT
							act=mqlCommand.getResult().replaceAll("\\n", "");
							p_odtInfo.append(act+"\n");
							obj_ext=total_obj-Integer.parseInt(act);
							eval_start =eval_end;
							eval_end =new Date();
							System.out.println("+ INFO Time to treat "+ctype+" with where clause : "+((eval_end.getTime()-eval_start.getTime()))+"ms");
						}
						// nTotal sums the objects to fix over all counted entries;
						// propagateProperties compares it with the number actually modified.
						n_Total += obj_ext;
						json.addFieldInJSONObject("Name",ctype);
						json.addFieldInJSONObject("NLS",typeNLSName);
						json.addFieldInJSONObject("Nature",typeNatureName);

						// Attributes and Extensions are built one after the other in sub_json,
						// each finalized into its own array value of the type object.
						Set<String> atlist=(Set<String>) ext.get("Att");
						for(String at: atlist) {
							sub_json.addFieldInArray(at);
						}
						json.addFieldInJSONObject("Attributes",sub_json.finalizeArray(),true);

						extset=(HashSet<String>) ext.get("Ext");
						for(String ctypeext: extset) {
							sub_json.addFieldInArray(ctypeext);
						}

						json.addFieldInJSONObject("Extensions",sub_json.finalizeArray(),true);
						json.addFieldInJSONObject("Objects",obj_ext);
						json.addFieldInJSONObject("Total",total_obj);
						// The finalized type object is appended to json's array, which becomes
						// "Result" after the loop.
						json.addFieldInArray(json.finalizeJSONObject(),true);
					}
				}
				if (p_trace) {
					now = new Date();
					System.out.println("+ INFO Time to build the response with data : "+(now.getTime()-start.getTime())+"ms");
					p_odtInfo.append("+Time to build the response with data : "+(now.getTime()-start.getTime())+"ms\n");
					
					p_odtInfo.append(df.format(now)+" Ending of search code execution\n");
					now = new Date();
					System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenant+",userID="+ctxUser+",role="+ctxRole + "]:>> INFO Ending of /typesExtensions");
				}
			}

			// Result holds whatever the array collected, nothing when no automatic extension was
			// found, in which case nTotal stays 0.
			json.addFieldInJSONObject("Result",json.finalizeArray(),true);
			json.addFieldInJSONObject("url",searchURL);
			
			// Result is stored as JSON text, which propagateProperties parses back.
			result.put("Result", json.finalizeJSONObject());
			result.put("url",searchURL);

			// ODT is the literal "false" when tracing is off, so callers writing it always get a
			// string.
			if (p_trace) {
				result.put("ODT",p_odtInfo.toString());
			} else {
				result.put("ODT","false");
			}
			result.put("nTotal",Integer.toString(n_Total));
		} 
		catch (MatrixException e) 
		{ 
			e.printStackTrace(); 
			throw e;
		}
		catch (IOException e1)
		{
			e1.printStackTrace(); 
			throw e1;
		}
		catch (SAXException e2) 
		{
			e2.printStackTrace(); 
			throw e2;
		}
		catch (ParserConfigurationException e3) 
		{
			e3.printStackTrace(); 
			throw e3;
		}
		catch (Exception e4) {
			e4.printStackTrace(); 
			throw e4;
		}
		finally
		{
			try 
			{
				// Pairs with the push at the start of the try; an exception thrown here replaces
				// any exception thrown earlier.
				ContextUtil.popContext(context);
			}
			catch (MatrixException e) 
			{ 
				throw e;
			}
		}

		return result;
	}
	
	/**
	 * Runs getTypesExt in English with tracing on, then propagateAttributes on its Result array
	 * with p_mode and isCtxPushed. Stores succeeded (modified count at least the counted total),
	 * fixed and total in p_mapRes and returns it; progress lines go to standard output and, when
	 * given, to p_writer.
	 */
	public static Map<String,Object> propagateProperties(Map<String,Object> p_mapRes,Context p_ctx,PrintWriter p_writer, List<String> p_types,int p_mode, boolean isCtxPushed) throws Exception{
		Consumer<String> reporter = p_report -> { if(p_writer!=null) p_writer.println(p_report);System.out.println(p_report);};
		reporter.accept("\n - attributes propagation JPO (Server Side)");
		
        // Get the types and relationships customized by automatic extensions
        HashMap<String, String> p_result = (HashMap<String, String>) getTypesExt(p_ctx, "en", true, IPLMDicoUtils.getFTSURL(p_ctx),p_types);
		// nTotal is the number of objects getTypesExt found lacking an extension, the target the
		// modified count is compared with.
		int p_iTotal=Integer.parseInt((String) p_result.get("nTotal"));
		String p_objText=(String)p_result.get("Result");
		
		// Write ODT request
		if (p_writer != null) p_writer.append((String)p_result.get("ODT")+"\n");

		JsonArray p_objArray =null;
		// Result's array lists one object per type or relationship with Name, Nature and
		// Extensions, the members propagateAttributes reads.
		try (JsonReader l_JsonReader = Json.createReader(new StringReader(p_objText))) 
		{
			JsonObject p_finalOBJ = l_JsonReader.readObject();
			p_objArray = p_finalOBJ.getJsonArray("Result");
		}
		
		// Add extension to types objects
		HashMap<String, Object> p_attrResult = (HashMap<String, Object>) propagateAttributes(p_ctx,p_objArray,true,p_mode,isCtxPushed);

		// Write ODT addAttribute 
		if (p_writer != null) p_writer.append((String)p_attrResult.get("ODT")+"\n");
		
		// The transaction left on p_ctx is aborted; the changes made by propagateAttributes go
		// through its frame context, which commits them itself.
		p_ctx.abort();
		try (JsonReader l_JsonReader = Json.createReader(new StringReader((String)p_attrResult.get("Result")))) 
		{
			JsonObject l_FinalOBJ = l_JsonReader.readObject();
			int l_iModified=l_FinalOBJ.getInt("ManagedObjects");
			reporter.accept("-attributesPropagation_mxJPO : ManagedObjects : "+l_iModified);
			// Example: total 500 and 500 modified gives succeeded true; a modified count above the
			// total also counts as success.
			p_mapRes.put("succeeded", l_iModified >= p_iTotal);
			p_mapRes.put("fixed", l_iModified);
			p_mapRes.put("total", p_iTotal);
		}

		return p_mapRes;
    }


	/**
	 * Adds each listed extension interface to the objects of the listed type or relationship that
	 * lack it, reading through myCtx with paged iterators and writing through a frame context
	 * named "addAtt". Mode 1 adds the interface through the API, mode 2 writes statements into a
	 * temporary .mql file run once per batch, and any other mode only counts. Returns Result, with
	 * per-type counts and ManagedObjects, and the ODT trace text.
	 */
	public static Map propagateAttributes(Context context,JsonArray jArray, boolean debug,int mode,boolean isCtxPushed) throws MatrixException, Exception {
		
		String mqlCmd="", jpoargs="", toWrite="";
		MQLCommand mql = new MQLCommand();
		Map map = new HashMap();
		// Start ODT
		boolean p_trace = debug;
		StringBuffer p_odtInfo = new StringBuffer();
		
		if (System.getenv("ADL_ODT_UUID")!=null){
			p_trace=true;
		}
		
		// Total time for all types
		Date p_timeStart= new Date();
		Date p_checkTime=p_timeStart;
		// Modifications and commits go through this frame context, while the queries read through
		// myCtx.
		Context p_ctxFrame = context.getFrameContext("addAtt");
		Date now = new Date();

		 long threadID= Thread.currentThread().getId();
		 String ctxTenant=context.getTenant(),
				ctxTenantOID=context.getTenantUid(),
				ctxUser=context.getUser(),
				ctxRole=context.getRole();
		System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+ctxUser+",role="+ctxRole + "]"+":>> INFO Pushing Context");
		//Push the main context or switch its role
		Context myCtx = IPLMDicoUtils.myWidgetAuthenticate(context, isCtxPushed);
		String myCtxUser=myCtx.getUser(),myCtxRole=myCtx.getRole();
		
		//Get the user and role
		System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+myCtxUser+",role="+myCtxRole + "]");
		now = new Date();
		//Push the frame context
		Context myFrameCtx = IPLMDicoUtils.myWidgetAuthenticate(p_ctxFrame, true);
		String myFrameUser=myCtx.getUser(),myFrameRole=myCtx.getRole();
		System.out.println(now.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+myFrameUser+",role="+myFrameRole + "]"+":>>INFO Pushing myFrameContext");

		java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("[dd-MM-yy hh:mm:ss.SSS]"); 
		
		if (p_trace){
			p_odtInfo.append(df.format(p_timeStart)+" Begining of propagate code execution : mode "+mode+"\n");
			System.out.print(df.format(p_timeStart)+" Begining of propagate code execution : mode "+mode+"\n");
			System.out.println("+tenant : "+myCtx.getTenant()+" -- "+myCtx.getTenantUid());
			System.out.println("+User : "+myCtx.getUser());
			System.out.println("+Role : "+myCtx.getRole());
			System.out.println("+myFrameCtx User : "+myFrameCtx.getUser());
			System.out.println("+myFrameCtx Role : "+myFrameCtx.getRole());
		}
		

		try
		{
			JSONBuilder json=new JSONBuilder();
			int numberObjects=0;
			// Vault with an empty name, used only to build the BusinessInterface objects.
			Vault v = new Vault("");

			Date now_transaction = new Date();

			// Restart transaction after search request heavy
			IPLMDicoUtils.restartTransaction(p_ctxFrame);
            IPLMDicoUtils.restartTransaction(context);
			java.util.Date dateTransac = new java.util.Date();
			System.out.println(dateTransac.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+myCtxUser+",role="+myCtxRole + "]"+":>> INFO Search query for all objects that do not have the interface");
			for (int j=0;j<jArray.size();j++) 
			{
				JsonObject p_object1=jArray.getJsonObject(j);

				String p_type=p_object1.getString("Name");
				String p_nature = p_object1.getString("Nature");
				if (null == p_nature) {
					throw new Exception("This web service need the nature of each owners to work");
				}
				
				if (debug) {
					System.out.println(">>Processing "+p_nature +" "+p_type);
					p_odtInfo.append(">>Processing "+p_nature +" "+p_type+"\n");
				}
				JsonArray p_extArray = p_object1.getJsonArray("Extensions");
				int p_countObjects = 0;
				
				for (int k=0;k<p_extArray.size();k++) {
					String e_type=p_extArray.getString(k);
					if (null == e_type) {
						throw new Exception("This web service need the name of each owners to work");
					}

					if (debug) {
						System.out.println(">>>Processing extension "+e_type);
						p_odtInfo.append(">>>Processing extension "+e_type+"\n");
					}

					BusinessInterface bi = new BusinessInterface(e_type, v);

					StringList sl = new StringList();

					sl.add("id");
					Date now_treat= new Date();
			        System.out.println(now_treat.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+myFrameUser+",role="+myFrameRole + "]"+":>> INFO Adding extension "+e_type+" for these attributes");
			        
					if(p_nature.equals("type")) {

						Query busQuery =new Query();
						busQuery.setBusinessObjectType(p_type);
						// Only objects still lacking the interface and modifiable by the querying
						// context are selected, so a rerun picks up only what is left.
						busQuery.setWhereExpression( "interface["+e_type+"]==FALSE AND current.access[modify]==TRUE");
						busQuery.setBusinessObjectRevision("*");
						busQuery.setBusinessObjectName( "*" );

						// The iterator reads pages of _streamSize through myCtx and is closed in
						// finally even when a modification fails.
						QueryIterator qit=busQuery.getIterator(myCtx, sl, (short)_streamSize);
						try			 
						{			
							while(qit.hasNext()) 
							{
								BusinessObjectWithSelect bObj = (BusinessObjectWithSelect)qit.next();
								// Objects that no longer exist are skipped and not counted.
								if (bObj.exists(myCtx)) {
									if (mode==1) {
										bObj.addBusinessInterface(p_ctxFrame,bi);
									} else if (mode==2) {
										// Mode 2 accumulates one statement per object in toWrite
										// across all types and extensions; it is flushed only at a
										// batch boundary or after the loop.
										toWrite=toWrite+"modify bus "+bObj.getObjectId()+" add interface '"+e_type+"';"+_newline;
									} 
									numberObjects++;
									p_countObjects++;
								}

								// Add busy object loop
								if (numberObjects != 0 && numberObjects % _streamSize == 0) {
									if (mode==1) {
										p_ctxFrame.commit();
									} else if (mode==2) {
										List<String> mqlArg=new ArrayList<String>();
										// The file name carries _streamSize and a millisecond
										// timestamp; it is run with "run $1" in the frame context
										// before the commit, and toWrite is cleared for the next
										// batch.
										String mqlFile=writeToMqlFile("modInterface"+_streamSize+"BO", toWrite);
										toWrite="";
										mqlArg.add(mqlFile);
										mqlCmd= "run $1";
										if (!mql.executeCommand(p_ctxFrame,mqlCmd,mqlArg)) {
											throw new MatrixException(mql.getError());
										}
										p_ctxFrame.commit(); 
									} 
									// After the commit the frame is put back into an update
									// transaction for the next batch.
									IPLMDicoUtils.restartTransaction(p_ctxFrame);

									// Print Time info
									if(p_trace) {
										Date _StreamTime = new Date();
										long msDiff = _StreamTime.getTime() - now_transaction.getTime();
										jpoargs=">>>"+_streamSize+" more objects treated : "+msDiff+"ms\n";
										System.out.print(jpoargs);
										p_odtInfo.append(jpoargs);
										
										// Per-object time is the batch time divided by
										// _streamSize, in whole milliseconds.
										jpoargs = ">>>Time per object processed : "+msDiff/_streamSize+"ms\n";
										System.out.print(jpoargs);
										p_odtInfo.append(jpoargs);
										
										now_transaction=_StreamTime;
									}

								}
							}
						}
						finally 
						{
							qit.close();
						}

					} else if (p_nature.equals("relationship")) {
						Date now_treatObj= new Date();
				        System.out.println(now_treatObj.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenantOID+" -- "+ctxTenantOID+",userID="+myFrameUser+",role="+myFrameRole + "]"+":>> INFO adding attributes for all relation's objects that do not have the interface");
						RelationshipQuery relQuery = new RelationshipQuery();
						relQuery.setRelationshipType(p_type);
						// Relationships are selected without a modify-access condition, and every
						// returned connection is counted.
						relQuery.setWhereExpression( "interface["+e_type+"]==FALSE");
						relQuery.setName("*");

						RelationshipQueryIterator relQueryIt=relQuery.getIterator(myCtx, sl, (short)_streamSize);

						try			 
						{
							while(relQueryIt.hasNext()) 
							{
								RelationshipWithSelect relWith = (RelationshipWithSelect)relQueryIt.next();

								if (mode==1) {
									relWith.addBusinessInterface(p_ctxFrame,bi);
								} else if (mode==2) {
									// The connection id comes from the "id" select requested in
									// sl.
									toWrite=toWrite+"mod connection "+relWith.getSelectData("id")+" add interface '"+e_type+"';"+_newline;
								} 

								numberObjects++;
								p_countObjects++;

								// Add connec object loop
								if (numberObjects != 0 && numberObjects % _streamSize == 0) {
									if (mode==1) {
										p_ctxFrame.commit();
									} else if (mode==2) {
										List<String> mqlArg=new ArrayList<String>();
										String mqlFile=writeToMqlFile("modInterface"+_streamSize+"Connec", toWrite);
										toWrite="";
										mqlArg.add(mqlFile);
										mqlCmd= "run $1";
										if (!mql.executeCommand(p_ctxFrame,mqlCmd,mqlArg)) {
											throw new MatrixException(mql.getError());
										}
										p_ctxFrame.commit();
									}
									IPLMDicoUtils.restartTransaction(p_ctxFrame);
									// Print Time info
									if(p_trace) {
										Date _StreamTime = new Date();
										long msDiff = _StreamTime.getTime() - now_transaction.getTime();
										jpoargs= ">>>"+_streamSize+" more objects treated : "+msDiff+"ms\n";
										System.out.print(jpoargs);
										p_odtInfo.append(jpoargs);
										jpoargs = ">>>Time per object processed : "+msDiff/_streamSize+"ms\n";
										System.out.print(jpoargs);
										p_odtInfo.append(jpoargs);
										now_transaction=_StreamTime;
									}
								}
							}
						}
						finally 
						{
							relQueryIt.close();
						}
					} else {
						// A nature other than type or relationship stops processing; batches
						// committed so far stay committed.
						throw new Exception("unknown nature "+p_nature+" for adminType : "+p_type);
					}
				}
				
				// Add log object
				json.addFieldInJSONObject("typeName",p_type);
				json.addFieldInJSONObject("adminType",p_nature);
				json.addFieldInJSONObject("modifiedObjects",p_countObjects);
				json.addFieldInArray(json.finalizeJSONObject(),true);
			}

			// Flushes the last partial batch; when the total is an exact multiple of _streamSize
			// everything was already committed in the loop.
			if (numberObjects!=0 && numberObjects % _streamSize !=0) {
				if (mode==1) {
					p_ctxFrame.commit();
				} else if (mode==2) {
					List<String> mqlArg=new ArrayList<String>();
					toWrite=writeToMqlFile("modFinalBO", toWrite);
					mqlArg.add(toWrite);
					mqlCmd= "run $1";
					if (!mql.executeCommand(p_ctxFrame,mqlCmd,mqlArg)) {
						throw new MatrixException(mql.getError());
					}
					p_ctxFrame.commit();
				} 
				if(p_trace) {
					Date _StreamTime = new Date();
					int remObj=numberObjects % _streamSize;
					long msDiff = _StreamTime.getTime() - now_transaction.getTime();
					jpoargs=">"+remObj+" more objects treated : "+msDiff+"ms\n";
					System.out.print(jpoargs);
					p_odtInfo.append(jpoargs);
					// remObj is non-zero here because this block runs only when the total is not a
					// multiple of _streamSize.
					jpoargs = ">Time per object processed : "+msDiff/remObj+"ms\n";
					System.out.print(jpoargs);
					p_odtInfo.append(jpoargs);
				}
			}
			if (p_trace) {
				Date _StreamTime = new Date();
				long msDiff = _StreamTime.getTime() - p_timeStart.getTime();
				jpoargs=">"+numberObjects+" objects treated : "+msDiff+"ms\n";
				System.out.print(jpoargs);
				p_odtInfo.append(jpoargs);
				// Average time and rate are printed only when at least one object was processed.
				if (numberObjects != 0) {
					jpoargs = ">Average Time per object processed : "+msDiff/numberObjects+"ms\n";
					System.out.print(jpoargs);
					p_odtInfo.append(jpoargs);
					jpoargs = ""+(numberObjects*1000)/msDiff+" objects/sec\n";
					System.out.print(jpoargs);
					p_odtInfo.append(jpoargs);
				}
				
				p_odtInfo.append(df.format(_StreamTime)+" Ending of propagate code execution\n");
				System.out.print(df.format(_StreamTime)+" Ending of propagate code execution\n");
			}
			json.addFieldInJSONObject("Results", json.finalizeArray(), true);
			json.addFieldInJSONObject("ManagedObjects", numberObjects);

			map.put("Result",json.finalizeJSONObject());
			map.put("ODT",p_odtInfo.toString());
			
		} finally {
			// Pops follow the pushes in reverse: the frame first, then the main context when it
			// was pushed; when only its role was reset nothing is popped for it.
			if (isCtxPushed) {
				ContextUtil.popContext(p_ctxFrame);
				ContextUtil.popContext(context);
			} else {			
				ContextUtil.popContext(p_ctxFrame);
			}

			// The frame context is shut down after popping and cannot be used afterwards.
			if(null != p_ctxFrame)
				p_ctxFrame.shutdown();
		}
		
		
		java.util.Date dateEnd = new java.util.Date();
		System.out.println(dateEnd.toString()+" [ThreadID="+threadID+",tenantID="+ctxTenant+" -- "+ctxTenantOID+",userID="+myCtxUser+",role="+myCtxRole + "]"+":>> INFO Ending propagateAttributes");
		return map;
	}

	/**
	 * Counts, over every type and relationship customized by an IPML.Automatic interface, the
	 * objects lacking that interface whose current changetype access is FALSE. Sums are taken per
	 * interface and per owner, so an object missing two interfaces counts twice.
	 */
	public static int getNoChangeTypesAccessObj(Context context) throws MatrixException, Exception {

		String mqlCmd = "";
		MQLCommand mql = new MQLCommand();
		String p_mqlRes = "";
		int numberObjects=0;

		//Search the automatic deployment extensions only
		mqlCmd = "list property name '$1' value '$2';";
		List<String> mqlArgs = Arrays.asList("IPML.Automatic","Yes");


		boolean isListOK = mql.executeCommand(context, false, false, false, mqlCmd, mqlArgs);
		//Verify if list property query worked
		if (!isListOK) {
			throw new MatrixException(mql.getError());
		}

		//get the result of the query
		p_mqlRes = mql.getResult();
		List<String> listprop = new ArrayList<>();

		if (!p_mqlRes.isEmpty()) {
			// Each listed line gives its interface as the fourth whitespace-separated word, unlike
			// getTypesExt, which takes the text between " interface " and " value ".
			listprop=Arrays.asList(p_mqlRes.split("\\n"));

			//treat the result for every deployment extension to obtain it's type and relation
			for (int i = 0; i < listprop.size(); i++) {
				//get interface name
				String l_interface=listprop.get(i).split("\\s+")[3];
				//execute the print query
				mqlCmd = "print interface $1 select type relationship;";
				mqlArgs = Arrays.asList(l_interface);

				isListOK = mql.executeCommand(context, mqlCmd, mqlArgs);

				String l_res="";

				//check if print interface worked
				if (!isListOK) {
					throw new MatrixException(mql.getError());
				}

				p_mqlRes = mql.getResult();
				//check if print interface query returned something
				if (p_mqlRes.isEmpty()) {
					throw new Exception("Interface must customize type or relationship");
				}

				//separate the lines of the result
				String [] resultline=p_mqlRes.split("\\n");

				//read each line to determine if they are a type or relationship
				for (int j=1;j< resultline.length;j++) {
					String nature,elem;
					//separate the line in 2 parts by "=" to get the nature and the name of element
					String [] resultelement=resultline[j].replaceAll("\\s+", "").split("=");
					// All whitespace is removed before splitting on "=", so "type = Part" gives
					// nature type and name Part.
					nature=resultelement[0];
					elem=resultelement[1];

					mqlCmd ="";
					mqlArgs =new ArrayList<>();
					//if it's a type
					if (nature.equals("type")) {

						// Types use a temp query on any name and revision; the where clause is a
						// bound argument like the others.
						mqlCmd="eval expr '$1' on " +"temp query bus '$2' '$3' '$4' where '$5'";
						mqlArgs.add("count TRUE");
						mqlArgs.add(elem);
						mqlArgs.add("*");
						mqlArgs.add("*");
						mqlArgs.add("interface["+l_interface+"]==FALSE AND current.access[changetype]==FALSE");

						//if it's a relationship
					} else if (nature.equals("relationship")) {
						mqlCmd="eval expr '$1' on " +"query connection type '$2' where '$3'";
						mqlArgs.add("count TRUE");
						mqlArgs.add(elem);
						mqlArgs.add("interface["+l_interface+"]==FALSE AND current.access[changetype]==FALSE");
					}

					isListOK = mql.executeCommand(context, mqlCmd, mqlArgs);

					if (!isListOK) {
						throw new MatrixException(mql.getError());
					}

					l_res=mql.getResult().replaceAll("\\n", "");
					numberObjects=numberObjects+Integer.parseInt(l_res);
				}
			}

		}
		return numberObjects;
	}
	
	/**
	 * Writes p_data in UTF-8 to <p_name>_<yyyy-MM-dd_HH-mm-ss.SSS>.mql under getTmpDir and returns
	 * that path. Errors are printed and not rethrown, and the path is returned anyway.
	 */
	public static String writeToMqlFile(String p_name, String p_data) {

		String l_FilePath = "";

		try {
			Date l_today = new Date();

			DateFormat l_formatter = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss.SSS");
			l_FilePath = getTmpDir() + p_name + l_formatter.format(l_today) + ".mql";

			File l_MQLFile = new File(l_FilePath);

			Charset charset = Charset.forName("UTF-8");
			FileOutputStream l_FileStream = new FileOutputStream(l_MQLFile);

			// l_FileWriter tracks the outermost open stream, the file stream until the writer
			// exists and the writer after, so the finally block closes the file even when creating
			// the writer fails.
			Closeable l_FileWriter = l_FileStream;
			OutputStreamWriter l_osw = null;

			try {
				l_osw = new OutputStreamWriter(l_FileStream, charset);

				l_FileWriter = l_osw;
				l_osw.write(p_data);
			} finally {
				//close the streams
				if (null != l_FileWriter) {
					l_FileWriter.close();
				}
				if (null != l_osw) {
					l_osw.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return l_FilePath;
	}
	
	/**
	 * Returns the JVM temp directory with a trailing separator, or its AttributesPropagation
	 * subdirectory when that exists or can be created; e.g. /tmp becomes
	 * /tmp/AttributesPropagation/.
	 */
	private static String getTmpDir() {
		String tmpDir=System.getProperty("java.io.tmpdir");
		String sep=System.getProperty("file.separator");
		String tempDir = tmpDir.endsWith(sep) ? tmpDir : tmpDir + sep;

		String tmpPropagationDir = tempDir + "AttributesPropagation";

		File tmpPropaDir = new File(tmpPropagationDir);
		if (tmpPropaDir.exists()) {
			tempDir = tmpPropagationDir + sep;
		} else {
			if (tmpPropaDir.mkdir()) {
				tempDir = tmpPropagationDir + sep;
			}
		}
		return tempDir;
	}
	
	/**
	 * Defaults to true when the lookup throws.
	 */
	public static boolean isOnPremise(Context ctx){
		boolean onPremise=true;
		try { onPremise = FrameworkUtil.isOnPremise(ctx);} catch (MatrixException e) { e.printStackTrace(); }
		return onPremise;
	}

	/**
	 * With useSU the context is pushed with ContextUtil.pushContext and the caller must pop it
	 * later; otherwise its role is reset to ctx::VPLMAdmin.<company>.Default, the company coming
	 * from the role_CompanyName schema property. Returns the same ctx object after logging its
	 * tenant, user and role.
	 */
	public static matrix.db.Context myWidgetAuthenticate(Context ctx, boolean useSU) throws MatrixException {
		if (useSU) {
			try {
				ContextUtil.pushContext(ctx);
			} catch (MatrixException e) {
				e.addMessage("Error during push context");
				throw e;
			} 
		} 
		else {
			String role =	"ctx::VPLMAdmin." +	PropertyUtil.getSchemaProperty(ctx, "role_CompanyName") +".Default";
			try {
				ctx.resetRole(role);
			} catch (MatrixException e) {
				e.addMessage("Error with context role changing");
				throw e;
			}
		}
		java.util.Date loggerDate = new java.util.Date();
		System.out.println(loggerDate.toString()+" INFO [ThreadID="+Thread.currentThread().getId()+",tenantID="+ctx.getTenant()+" -- "+ctx.getTenantUid()+",userID="+ctx.getUser()+",role="+ctx.getRole() + "]");
		return ctx;
	}
	
	/**
	 * Returns a new object with every member of p_object plus p_string mapped to p_value, a null
	 * value becoming "". A null or empty p_string returns an empty object, not a copy; an existing
	 * member of that name is replaced.
	 */
	public static JsonObject enrich(JsonBuilderFactory p_factory, JsonObject p_object, String p_string, String p_value) {
		// Create a new Json Object
		JsonObjectBuilder enrichedObject = p_factory.createObjectBuilder();
		
		if (p_string == null || p_string.isEmpty()) {
			// Ouch, nothing to do...
			return enrichedObject.build();
		}

		if(p_value == null) {
			p_value = "";
		}
		
		// Copy original object
		p_object.entrySet().forEach(entry -> enrichedObject.add(entry.getKey(), entry.getValue()));
		
		// Add String member to Json Object builder
		enrichedObject.add(p_string, p_value);
		
		// Return new Json Object
		return enrichedObject.build();		
	}
	
	/**
	 * Same as the String version, with a null value replaced by an empty JSON object.
	 */
	public static JsonObject enrich(JsonBuilderFactory p_factory, JsonObject p_object, String p_string, JsonObject p_value) {
		// Create a new Json Object
		JsonObjectBuilder enrichedObject = p_factory.createObjectBuilder();

		if (p_string == null || p_string.isEmpty()) {
			// Ouch, nothing to do...
			return enrichedObject.build();
		}
		
		if(p_value == null) {
			p_value = p_factory.createObjectBuilder().build();
		}
		
		
		// Copy original object
		p_object.entrySet().forEach(entry -> enrichedObject.add(entry.getKey(), entry.getValue()));
		
		// Add Json Object member to Json Object builder
		enrichedObject.add(p_string, p_value);
		
		// Return new Json Object 
		return enrichedObject.build();		
	}
	
	/**
	 * Same again for arrays; a null value becomes an empty array.
	 */
	public static JsonObject enrich(JsonBuilderFactory p_factory, JsonObject p_object, String p_string, JsonArray p_value) {
		// Create a new Json Object
		JsonObjectBuilder enrichedObject = p_factory.createObjectBuilder();
		
		if (p_string == null || p_string.isEmpty()) {
			// Ouch, nothing to do...
			return enrichedObject.build();
		}
		
		if(p_value == null) {
			p_value = Json.createArrayBuilder().build();
		}
		
		// Copy original object
		p_object.entrySet().forEach(entry -> enrichedObject.add(entry.getKey(), entry.getValue()));
		
		// Add Json Array member to Json Object builder
		enrichedObject.add(p_string, p_value);
		
		// Return new Json Object 
		return enrichedObject.build();		
	}

	/**
	 * Looks up the x3DSpaceNlsResources translation of the primary source key, then of the secondary source key,
	 * and falls back to the default value when neither is translated.
	 */
	private static String checkOthertranslationSources(Context p_ctx ,String defaultvalue , String primarySource, String secondarySource,Locale p_locale) throws MatrixException {
		String value = EnoviaResourceBundle.getProperty(p_ctx,"x3DSpaceNlsResources",p_locale,"x3DSpaceNlsResources."+primarySource);
		// A returned string still starting with x3DSpaceNlsResources is the unresolved key itself,
		// so the next source is tried.
		if (value.startsWith("x3DSpaceNlsResources")){
			value = EnoviaResourceBundle.getProperty(p_ctx,"x3DSpaceNlsResources",p_locale,"x3DSpaceNlsResources."+secondarySource);
			if (value.startsWith("x3DSpaceNlsResources")){
				value = defaultvalue;
			}
		}
		return value;
	}

	/**
	 * Falls back to "en" for a null context. For a French-France locale it gives "fr" when
	 * _oldLang is set and "fr-FR" otherwise.
	 */
	public static String getLanguageFromContext(Context p_ctx) {
		String  p_lang = "en";
		if(null != p_ctx) {
			if(_oldLang){
				p_lang = p_ctx.getLocale().getLanguage();
			}else{
				p_lang = p_ctx.getLocale().toLanguageTag();

			}

		}
		return p_lang;
	}
	
	// Languages
	public enum language {
		/**
		 * toString returns the code rather than the constant name, e.g. ZH_CN prints "zh-cn".
		 */
		EN("en"), FR("fr"), DE("de"), JA("ja"), IT("it"), ES("es"),ZH_CN("zh-cn");
		
		private String _value;
		
		private language(String value)
		{
			_value = value;
		}
		
		public String toString()
		{
			return _value;
		}
		
		/**
		 * Returns the first constant whose code starts with the lowercased input, and only for
		 * input of at least two characters. "FR" gives FR, "zh" and "zh-CN" give ZH_CN, while
		 * "fr-FR" and "e" give null.
		 */
		public static language fromString(String p_lang)
		{
			int sizeL = p_lang.length();
			
			for (language lang : language.values()) {
				if (lang._value.startsWith(p_lang.toLowerCase())&&(sizeL>=2))
					return lang;
			}
			return null;
			}
		}
	

	// ***************** XML helper methods ************
	
	public static List<String> getFtsUrlsFromMatrix(Context context) throws SAXException, IOException, ParserConfigurationException, MatrixException {
		
		try(Reader in=MQLCommand.runCommandStream(context, "print system $1", "SearchIndexDefault")){
			// Skip "SearchIndexDefault="
			for(int i=0;i<"SearchIndexDefault=".length();i++)
				in.read();
			
			List<String> searchURLS=new ArrayList<>();
			//
			boolean[] https=new boolean[1];
			// One-element array so the lambda, which can only capture effectively final variables,
			// can still record the flag.
			https[0]=false;
			//
			parseXmlStream(new InputSource(in),
					new Handler((qName,atts)->{
						if("SERVER".equals(qName)){
							String host=atts.getValue("host");
							// When ODT_LOG_NAME is set, a localhost server is replaced by the host
							// of the session URL.
							if(System.getenv("ODT_LOG_NAME")!=null && "localhost".equalsIgnoreCase(host)){
								URL pod=new URL(context.getSession().getHost());
								host=pod.getHost();
							}
							// Search port is the base port plus 10
							searchURLS.add("http://"+host+':'+(10L+Long.parseLong(atts.getValue("baseport"))));
						}
						if("PROVIDER".equals(qName)){
							https[0]=Boolean.parseBoolean(atts.getValue("https"));
						}
							
					}));
			//
			if(https[0]){
				for(ListIterator<String> it=searchURLS.listIterator();it.hasNext();){
					it.set(it.next().replaceFirst("^http", "https"));
				}
			}
			return searchURLS;
		}
	}
	
	/**
	 * Builds URLs from the crawler configuration's default connections, the scheme chosen by
	 * isHttps, with localhost replaced by the session host when ODT_LOG_NAME is set.
	 */
	public static ArrayList<String> getFtsUrlsFromNetvibes(Context p_ctx) throws MalformedURLException, MatrixException {
		CrawlerConfig crawlerConfig = (CrawlerConfig) Config.getInstance(p_ctx, Config.ConfigType.CrawlerConfig);
		ArrayList<String> searchURLs = new ArrayList<>();
		for(Connection c:(List<Connection>) (List) crawlerConfig.getDefaultConnections()){
			//				
			String baseUrl=c.getBaseUrl();
			//
			if(System.getenv("ODT_LOG_NAME")!=null && baseUrl.contains("localhost")){
				URL pod=new URL(p_ctx.getSession().getHost());
				baseUrl=baseUrl.replace("localhost", pod.getHost());
			}
			//
			searchURLs.add(new StringBuilder(256)
					.append(c.isHttps() ? "https://" : "http://")
					.append(baseUrl)
					.toString());
		}
		return searchURLs;
	}
	
	/**
	 * Search URLs keyed by tenant name concatenated with the session host, shared by all threads.
	 */
	public static ConcurrentMap<String,List<String>> _exaleadURLs=new ConcurrentHashMap<String,List<String>>();
	/**
	 * Refills the cache on a miss or an empty list, trying the system setting first and the
	 * crawler configuration when that throws anything; an empty result is stored too and looked up
	 * again on the next call.
	 */
	private static List<String> getFTSURLs(Context context) throws SAXException, IOException, ParserConfigurationException, MatrixException {
		String key=context.getTenant()+context.getSession().getHost();
		List<String> searchURLS=_exaleadURLs.get(key);
		if(searchURLS==null || searchURLS.isEmpty()){
			try{
				searchURLS=getFtsUrlsFromMatrix(context);
			}catch(Throwable ex){
				searchURLS=getFtsUrlsFromNetvibes(context);
			}finally{
				_exaleadURLs.put(key, searchURLS);
			}
		}
		return searchURLS;
	}
	
	/**
	 * First known URL, or "" when none is known.
	 */
	public static String getFTSURL(Context context) throws SAXException, IOException, ParserConfigurationException, MatrixException {
		List<String> searchURLs=getFTSURLs(context);
		return searchURLs!=null && !searchURLs.isEmpty() ? searchURLs.get(0) : "";
	}
	
	public static String elapsedTime(java.util.Date begin, java.util.Date end){
		return elapsedTime(end.getTime()-begin.getTime());
	}
	
	/**
	 * Formats a duration as dd:hh:mm:ss.mmm with days unbounded; e.g. 90061001 ms gives
	 * 01:01:01:01.001.
	 */
	public static String elapsedTime(long millis){
		String out="";
		DecimalFormat df2 = new DecimalFormat( "00" );
		DecimalFormat df3 = new DecimalFormat( "000" );
		long ms=millis%1000;
		long ss=(millis/1000)%60;
		long mm=(millis/(1000*60))%60;
		long hh=(millis/(1000*60*60))%24;
		long dd= (millis/(1000*60*60*24));
        return df2.format(dd)+":"+df2.format(hh)+":"+df2.format(mm)+":"+df2.format(ss)+"."+df3.format(ms);
    }
	
	/**
	 * Returns a function mapping keys such as Type.<name>, Relationship.<name>,
	 * TypeInterface.<name> or RelationshipInterface.<name> to an object count, computed once per
	 * key and cached inside that function. The default limiter keeps counts and turns null into
	 * Long.MAX_VALUE. Any exception yields Long.MAX_VALUE, which is cached like a real count.
	 */
	public static Function<String,Long> indexDatabasePopulationEstimator(Context context,BiFunction<String,Long,Long> limiter){
		if(limiter==null)
			return indexDatabasePopulationEstimator(context,(k,v)->v==null?Long.MAX_VALUE:v);
		Map<String,Long> cache=new HashMap<>();
		return k->cache.computeIfAbsent(k, v->{
			try{
				Long size=null;

				// The prefixes do not overlap ("TypeInterface." does not start with "Type."), so
				// at most one count runs per key, and any other prefix leaves size null.
				if(v.startsWith("Type.")){
					size=IndexUpdateHelper.countObjectsForType(context, v.replaceFirst("^Type." , ""), true);
				}
				if(v.startsWith("Relationship.")){
					size=IndexUpdateHelper.countObjectsForType(context, v.replaceFirst("^Relationship.","") , false);
				}
				if(v.startsWith("TypeInterface.")){
					size=IndexUpdateHelper.countObjectsForInterface(context, v.replaceFirst("^TypeInterface.","") , true);
				}
				if(v.startsWith("RelationshipInterface.")){
					size=IndexUpdateHelper.countObjectsForInterface(context, v.replaceFirst("^RelationshipInterface.","") , false);
				}
				
				// limiter gets the key and the raw count, possibly null, and its result is what
				// gets cached.
				size=limiter.apply(v, size);
				
				logger.trace("Size of {} = {}",v,size);
				
				return size;
			}catch(Exception ex){
				logger.error("Unable to request size of {}",v,ex);
				return Long.MAX_VALUE;
			}			
		});		
	}
	
	/**
	 * Registers populations as pending reindex entries, records an OnGoing status, then commits
	 * the index model and reindexes pending entries in batches, on executor when given, returning
	 * the OnGoing status at once, or in the calling thread, returning the final status. Returns
	 * early with Rejected when a previous job is still recorded as OnGoing, and with Failed when
	 * the index model reports OnGoing or its status cannot be read.
	 */
	public static synchronized JsonObject updateIndexModel(Context context,ConfigModeler configModeler,String reason,Map<String,Long> populations,Executor executor) throws MatrixException{
		JsonProvider jp=JsonProvider.provider();
		Date t1=new Date();
		Supplier<JsonObject> job=new Supplier<JsonObject>(){
			// Each job gets a fresh UUID that tags the pending entries it claims, and works on its
			// own frame context of context, which it pushes, pops and closes itself.
			String _jobUuid=UUID.randomUUID().toString();
			Context _contextFrame=context.getFrameContext();
			// A null configModeler is replaced by one built from context.
			ConfigModeler _configModeler=configModeler==null?new ConfigModeler(context):configModeler;
			
			@Override
			public JsonObject get(){
				try{
					ContextUtil.pushContext(_contextFrame);
					logger.info("Job {} starts updating index model...",_jobUuid);
					_configModeler.setReason(reason);
					_configModeler.setUser(_contextFrame.getUser());
					_configModeler.commit(_contextFrame);
					logger.info("Job {} updated the index config.xml in {}",_jobUuid,elapsedTime(t1,new Date()));
					// Reindex the pending entries by batches until none is left
					Map<String,JsonObject> toIndex;
					// Each round claims a batch with nextToIndex, passing the previous batch so
					// its entries are cleared; the loop ends when nothing can be claimed.
					for(Map<String,JsonObject> previous=null;!(toIndex=nextToIndex(_contextFrame,previous,300000L)).isEmpty();previous=toIndex){
						Iterator<Map.Entry<String,JsonObject>> it=toIndex.entrySet().iterator();
						Map.Entry<String,JsonObject> entry=null;
						long now=0L;
						while(it.hasNext()){
							try{
								entry=it.next();
								long timeout=entry.getValue().getJsonNumber("timestamp").longValue();
								now=System.currentTimeMillis();
								// An entry whose deadline passed while earlier entries of the
								// batch were indexed is skipped; it.remove() drops it from the map
								// passed as previous, so it stays pending and can be claimed again
								// next round.
								if(timeout<now){
									logger.info("Indexing job {} skipped {} - timeout {} < {}",_jobUuid,entry.getKey(),timeout,now);
									it.remove();
									continue;
								}
								String key=entry.getKey();
								if(key.startsWith("Type.")){
									IndexUpdateHelper.addObjectsForTypeToCrawl(_contextFrame,key.replaceFirst("^Type.",""),true);
								}
								if(key.startsWith("Relationship.")){
									IndexUpdateHelper.addObjectsForTypeToCrawl(_contextFrame,key.replaceFirst("^Relationship.",""),false);
								}
								if(key.startsWith("TypeInterface.")){
									IndexUpdateHelper.addObjectsForIntefaceToCrawl(_contextFrame,key.replaceFirst("^TypeInterface.",""),true);
								}
								if(key.startsWith("RelationshipInterface.")){
									IndexUpdateHelper.addObjectsForIntefaceToCrawl(_contextFrame,key.replaceFirst("^RelationshipInterface.",""),false);
								}
								logger.info("Indexing job {} achieved to update index for less than {} {} after {} ms - expected end={} - actual end={}",
										_jobUuid,entry.getValue().getJsonNumber("populationCount"),key,
										elapsedTime(System.currentTimeMillis()-now),timeout,now);
							}catch(Throwable ex){
								// A failure on one entry is logged and the loop goes on; the entry
								// still counts as processed for the next round.
								logger.error("Indexing job {} failed to update index for less than {} {} after {} ms",
										_jobUuid,entry.getValue().getJsonNumber("populationCount"),entry.getKey(),
										elapsedTime(System.currentTimeMillis()-now),ex);
							}
						}
					}
					return updateJobStatus(jp,_contextFrame,"UpdateIndexModel",t1.getTime(),"Ended",reason,System.currentTimeMillis());
				}catch(SetConfigLockException ex){
					// A config lock failure ends the job as Failed without reindexing anything.
					logger.error("Indexing job {} was prevented by another one ",_jobUuid,ex);
					return updateJobStatus(jp,_contextFrame,"UpdateIndexModel",t1.getTime(),"Failed",reason,System.currentTimeMillis());
				}catch(Throwable ex){
					Date date=new Date();
					logger.error("Indexing job {} failed to update model - elapsed time = {} ",_jobUuid,elapsedTime(t1,date));
					return updateJobStatus(jp,_contextFrame,"UpdateIndexModel",t1.getTime(),"Failed",reason,date.getTime());
				}finally{
					try{
						// Errors from popping are ignored so that the frame context is closed in
						// every case.
						ContextUtil.popContext(_contextFrame);
					}catch(Exception ex){
					}finally{
						_contextFrame.close();
					}
				}
			}
			
			// Merges the previous batch into the shared iplmDictionaryReindexJobs.properties page
			// object and claims entries for this job; only the claimed entries are returned, in
			// merge order.
			Map<String,JsonObject> nextToIndex(Context ctx,Map<String,JsonObject> previous,long maxDelay) throws MatrixException{
				LinkedHashMap<String,JsonObject> results=new LinkedHashMap<>();
				IPLMDictionaryMatrixUtilities.mergeJsonPageObject(ctx,"iplmDictionaryReindexJobs.properties",previous,
						new IPLMDictionaryMatrixUtilities.PageObjectEntryMerger<JsonObject,JsonObject>(){
					long currentTimeStamp=System.currentTimeMillis();
					long sumDelay=0L;
					
					@Override
					public JsonObject apply(String key,JsonObject current,JsonObject processed){
						// Entries already processed are removed unless they have to be repeated
						if(processed!=null && !processed.getBoolean("repeat",false)){
							return null;
						}
						// Entries owned by another job and not yet timed out are kept
						if(!current.getString("jobuuid","unprocessed").equals(_jobUuid)
								&& current.getJsonNumber("timestamp").longValue()>=currentTimeStamp){
							return current;
						}
						long population=current.getJsonNumber("populationCount").longValue();
						// The first claimed entry is always taken, however large; later ones only
						// while the running sum stays below maxDelay. With maxDelay 300000 and
						// populations 200000, 150000, 50000 in that order, the first and third are
						// claimed and the second waits for the next round.
						if(sumDelay>0L && sumDelay+population>=maxDelay){
							return current;
						}
						sumDelay+=population;
						JsonObjectBuilder builder=jp.createObjectBuilder();
						current.forEach(builder::add);
						// The deadline is now plus the larger of population and maxDelay, in
						// milliseconds; repeat is cleared so a later updateIndexModel call can set
						// it again to ask for another pass.
						JsonObject updated=builder.add("timestamp",currentTimeStamp+Math.max(population,maxDelay))
								.add("jobuuid",_jobUuid).add("repeat",false).build();
						results.put(key,updated);
						return updated;
					}
				});
				return results;
			}
		};
		
		long now=System.currentTimeMillis();
		// The stored count becomes the larger of the existing and new counts, and a zero count
		// yields null. An entry claimed by a job whose deadline has passed keeps its data and gets
		// repeat true; anything else becomes a fresh unclaimed entry with timestamp now and the
		// requesting user.
		IPLMDictionaryMatrixUtilities.mergeJsonPageObject(context,"iplmDictionaryReindexJobs.properties",populations,(key,current,population)->{
			long count=Math.max(current!=null && current.containsKey("populationCount") ? current.getJsonNumber("populationCount").longValue() : 0L,
					population==null ? 0L : population.longValue());
			if(count==0L){
				return null;
			}
			if(current!=null && current.containsKey("jobuuid") && current.getJsonNumber("timestamp").longValue()<=now){
				JsonObjectBuilder builder=jp.createObjectBuilder();
				current.forEach(builder::add);
				return builder.add("repeat",true).add("populationCount",count).build();
			}
			return jp.createObjectBuilder().add("timestamp",now).add("populationCount",count).add("user",context.getUser()).build();
		});
		
		// Recording OnGoing doubles as the lock: updateJobStatus answers Rejected while a previous
		// job is still recorded as OnGoing and not timed out.
		JsonObject status=updateJobStatus(jp,context,"UpdateIndexModel",t1.getTime(),"OnGoing",reason,0L);
		if("Rejected".equalsIgnoreCase(status.getString("status"))){
			logger.info(">> Updating Index is Rejected... Another one is running...");
			return status;
		}
		try{
			// An index model reporting OnGoing aborts the request, and the status just recorded as
			// OnGoing is overwritten with Failed.
			if(ConfigModeler.getIndexModelStatus(context).getString("status","none").equalsIgnoreCase("OnGoing")){
				logger.error(">> Updating Index is Aborted...");
				return updateJobStatus(jp,context,"UpdateIndexModel",t1.getTime(),"Failed",reason,System.currentTimeMillis());
			}
		}catch(Exception ex){
			logger.error(">> Updating Index is Aborted...",ex);
			return updateJobStatus(jp,context,"UpdateIndexModel",t1.getTime(),"Failed",reason,System.currentTimeMillis());
		}
		if(executor!=null){
			// job::get runs as a Runnable, so its returned status is dropped here, though
			// updateJobStatus has already stored it.
			executor.execute(job::get);
			logger.info(">> Updating Index is OnGoing...");
			return status;
		}
		try{
			logger.info(">> Updating Index is OnGoing...");
			// Without executor the whole reindex runs in the calling thread and its final status
			// is returned.
			return job.get();
		}finally{
			logger.info(">> Updating Index is Done...");
		}
	}
	
	/**
	 * Reads the JSON in the PLMDictionary<jobName>History property of program
	 * emxPLMDictionaryProgram; a missing, empty or unparsable value gives an empty object. A
	 * status still OnGoing after startedAt plus extension milliseconds is returned as Failed, with
	 * EndedAt set to that limit, without being written back.
	 */
	public static JsonObject retrieveJobStatus(JsonProvider jp,Context context,String jobName,long extension) throws MatrixException{
		String programOID="emxPLMDictionaryProgram";
		String startedAt="property["+"PLMDictionary"+jobName+"History].value";
		String history=((MQLExecParams)((MQLExecParams)MQLExecParams.getParams().setCmd("list program $1 select $2 dump;")).setArgs(new String[]{programOID,startedAt})).exec(context);
		
		JsonObject status=null;
		if(history!=null && !history.isEmpty()){
			try(JsonReader reader=jp.createReader(new StringReader(history))){
				status=reader.readObject();
			}catch(JsonException ex){
				status=jp.createObjectBuilder().build();
			}
		}else{
			status=jp.createObjectBuilder().build();
		}
		//
		boolean onGoing="OnGoing".equalsIgnoreCase(status.getString("status", "none"));
		//
		long timeoutAt=Long.parseLong(status.getString("startedAt", "0"))+extension;
		if(onGoing && System.currentTimeMillis()>timeoutAt){
			status=jp.createObjectBuilder(status).add("EndedAt", Long.toString(timeoutAt)).add("status", "Failed").build();
		}
		//
		return status;
	}
	
	/**
	 * Writes a new status JSON (startedAt, status, Reason, EndedAt, User and, when known,
	 * LastSucceeded) into the job's history property and returns it. A new OnGoing status is
	 * refused with a Rejected copy of the previous one while that one is OnGoing within 1800000 ms
	 * of its start, and nothing is written then. On a MatrixException a Failed status is returned
	 * without being stored.
	 */
	public static synchronized JsonObject updateJobStatus(JsonProvider jp,Context context,String jobName,long startedAt,String status,String reason,long endedAt){
		String user="unknown";
		
		try{
			// The user shown is the person's full name, or the login name when that lookup fails.
			user=MqlUtil.mqlCommand(context, false, "print person '$1' select fullname dump;", false, new String[]{context.getUser()}); 
		}catch(Exception ex2){			
			user=context.getUser();
		}
		
		String lastSucceed="0";
		try{
			
			JsonObject previousStatus=retrieveJobStatus(jp, context, jobName, 1800000L);
			//
			// This job is trying to run while the previous is not terminated
			if(previousStatus!=null && previousStatus.getString("status", "none").equalsIgnoreCase("OnGoing") && "OnGoing".equalsIgnoreCase(status)){
				return jp.createObjectBuilder(previousStatus).add("status", "Rejected").build();
			}
			
			String programOID="emxPLMDictionaryProgram";
			String jobHistory="PLMDictionary"+jobName+"History";
			String value;
			String action="modify program '$1' property '$2' value '$3';";
			// The property is added the first time and modified afterwards; an empty previous
			// status selects add.
			if(previousStatus==null || previousStatus.isEmpty()){
				action="modify program '$1' add property '$2' value '$3';";
			}else if("Ended".equalsIgnoreCase(status) && endedAt!=0){
				lastSucceed=Long.toString(endedAt);
			}else{
				String previousJobStatus=previousStatus.getString("status","none"); 
				String previousEndedAt=previousStatus.getString("EndedAt","0"); 
				String previousLastSucceed=previousStatus.getString("LastSucceeded","0"); 
				lastSucceed=("Ended".equalsIgnoreCase(previousJobStatus) &&  !"0".equals(previousEndedAt)) ? previousEndedAt : previousLastSucceed;
			}
																			
			JsonObjectBuilder update=jp.createObjectBuilder();
			update.add("startedAt", Long.toString(startedAt));
			update.add("status", status);
			update.add("Reason", reason);
			update.add("EndedAt", Long.toString(endedAt));
			update.add("User", user);
			if(lastSucceed!=null && !"0".equals(lastSucceed)){
				update.add("LastSucceeded", lastSucceed);
			}
			JsonObject newStatus=update.build();
			value=newStatus.toString();					
			MqlUtil.mqlCommand(context, false, action, true, new String[]{programOID,jobHistory,value});
			return newStatus;
		}catch(MatrixException ex){
			logger.error("Unable to update indexing status {} for user {}",status,user,ex);
			JsonObjectBuilder update=jp.createObjectBuilder()
				.add("startedAt", Long.toString(startedAt))
				.add("EndedAt", Long.toString(startedAt))
				.add("User", user)
				.add("status", "Failed")
				.add("Reason", reason);
			if(lastSucceed!=null && !"0".equals(lastSucceed)){
				update.add("LastSucceeded", lastSucceed);
			}
			return update.build();
		}
	}
	
	/**
	 * Dispatches on the source's simple class name, so only InputSource, File and streams whose
	 * class is named InputStream or HttpInputStream are accepted; any other name raises
	 * IOException.
	 */
	private static void parseXmlStream(Object source,DefaultHandler handler) throws SAXException, IOException, ParserConfigurationException{
		SAXParserFactory factory=SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		// Do not resolve external entities nor load external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		//		
		switch(source.getClass().getSimpleName()){
			case "InputSource":
				factory.newSAXParser().parse((InputSource)source,handler);
				break;
			case "HttpInputStream":
			case "InputStream":
				factory.newSAXParser().parse((InputStream)source,handler);
				break;
			case "File":
				factory.newSAXParser().parse((File)source,handler);				
				break;
			default:
				throw new IOException("Source error for xmlParser :"+source.getClass().getSimpleName());
		}
	}
	
	/**
	 * Start-element callback allowed to throw checked exceptions, so the parsing callbacks here
	 * can be written as lambdas.
	 */
	interface XmlStartElement{
		void startElement(String qName,Attributes attributes)throws Exception;
	}
	
	/**
	 * SAX handler forwarding only start elements to impl, with any exception wrapped in a
	 * SAXException that ends the parse.
	 */
	static class Handler extends DefaultHandler{
		XmlStartElement impl;
		
		Handler(XmlStartElement impl){
			this.impl=impl;
		}
		
		public void startElement(String uri,String localName,String qName,Attributes attributes)throws SAXException{
			try{
				impl.startElement(qName, attributes);
			}catch(Exception ex){
				throw new SAXException(ex);
			}
		}
	}
	
	/**
	 * Asks the search service how many indexed objects match and returns the nhits attribute of
	 * the Answer element, "0" when none appears. For type Part, extensions A and B and tenant T
	 * the query is (flattenedtaxonomies:"types/Part") AND NOT
	 * ((flattenedtaxonomies:"interfaces/A") AND (flattenedtaxonomies:"interfaces/B")) AND
	 * (tenant:T), Part objects missing A or B. UniqueKey and unknown kinds return "0" with no
	 * request; a reply other than 200 throws IOException.
	 */
	private static String getNHits(Context context,String ftsUrl,String p_type,String p_name,ArrayList<String> p_ext) throws IOException, SAXException, ParserConfigurationException{
		
		StringBuffer uql=new StringBuffer();
		
		if(p_type.equalsIgnoreCase("type")){
			uql.append("(flattenedtaxonomies:\"").append("types/").append(p_name).append("\")");
		} else if (p_type.equalsIgnoreCase("relationtype")){
			// relationtype and relationship, compared ignoring case, both search under reltypes/.
			uql.append("(flattenedtaxonomies:\"").append("reltypes/").append(p_name).append("\")");			
		} else if (p_type.equalsIgnoreCase("Relationship")){
			uql.append("(flattenedtaxonomies:\"").append("reltypes/").append(p_name).append("\")");			
		} else if (p_type.equalsIgnoreCase("Interface")){
			uql.append("(flattenedtaxonomies:\"").append("interfaces/").append(p_name).append("\")");						
		} else if(p_type.equalsIgnoreCase("UniqueKey")){
			return "0";
		} else{
			System.out.println("IPLMDicoUtils::getNHits: Unknown object type "+p_type);
			return "0";
		}
		
		if(p_ext!=null && !p_ext.isEmpty()){
			String sep=" AND NOT (";
			for(String p_extInt : p_ext){
				uql.append(sep).append("(flattenedtaxonomies:\"").append("interfaces/").append(p_extInt).append("\")");
				sep=" AND ";
			}
			uql.append(")");
		}
		
		String tenant=context.getTenant();
		if(tenant!=null && !tenant.isEmpty()){
			uql.append(" AND (tenant:").append(tenant).append(")");
		}
		StringBuffer url=new StringBuffer();
		url.append(ftsUrl).append("/search-api/search?timeout=60000&use_logic_facets=false&s=0&hf=0&q=");
		// The whole query text is URL-encoded as UTF-8 into the q parameter.
		url.append(URLEncoder.encode(uql.toString(),"UTF-8"));
		
		System.out.println("NOTE UQL >>"+uql.toString());
		System.out.println("NOTE URL >>"+url.toString());
		
		HttpURLConnection connection=(HttpURLConnection)new URL(url.toString()).openConnection();
		int responseCode=connection.getResponseCode();
		
		if(responseCode!=200)
			throw new IOException("CloudView SAPI replied with "+responseCode);
		
		try(InputStream in=connection.getInputStream()){
			
			// StringBuffer so the lambda can overwrite the default "0" when an Answer element is
			// seen.
			StringBuffer nhits=new StringBuffer("0");
						
			parseXmlStream(in,new Handler((qName,atts)->{
				if("Answer".equals(qName)){
					nhits.setLength(0);
					nhits.append(atts.getValue("nhits"));
				}
			}));
			
			return nhits.toString();
			
		}catch(IOException e1){
			e1.printStackTrace(); 
			throw e1;
		}
		catch (SAXException e2) 
		{
			e2.printStackTrace(); 
			throw e2;
		}
		catch (ParserConfigurationException e3) 
		{
			e3.printStackTrace(); 
			throw e3;
		}
	}
	
	/**
	 * When the attribute has a RangeAsEnumName property, that property names the range and
	 * p_enumName is either a one-based index (p_isRangeAsEnum, resolved by getEnum) or already the
	 * value; otherwise the attribute's full name names the range. The emxFramework range string is
	 * tried, then x3DSpaceNlsResources.Range.<range>.<value>, and the value itself is returned
	 * when neither translates. Example: range Color, index "2", values [Red, Blue] gives the
	 * translation of Range.Color.Blue.
	 */
	public static String translateRangeValue(Context ctx, IPLMDictionaryPublicAttributeItf p_type, String p_enumName,Locale locale, boolean p_isRangeAsEnum) throws Exception {
		if (p_enumName == null) {
			return null;
		}
		//enumName
		String enumName = p_enumName.toString();
		String fullName = p_type.getPropertyValue(ctx,"RangeAsEnumName");

		if(fullName != null && !fullName.isEmpty()){
			// this attribute is a RangeAsEnum
			if (p_isRangeAsEnum) {
				// p_enumName is an index : new RangeAsEnum
				enumName = getEnum(ctx, p_type, p_enumName.toString());

			} else {
			// p_enumName is already a enumName (ex "Blue") : old RangeAsEnum
				enumName = p_enumName.toString();
			}
		} else {
			// For "integer" range, the type name is used instead.
			fullName = p_type.getFullName(ctx);
		}
		
		String key = "emxFramework.Range." + fullName + "." + enumName;
		String value = EnoviaResourceBundle.getRangeI18NString(ctx, fullName, enumName, locale.getLanguage());
		if (value.startsWith("emxFramework.")) {
			key = "x3DSpaceNlsResources.Range." + fullName + "." + enumName ;
			value = EnoviaResourceBundle.getProperty(ctx, "x3DSpaceNlsResources", locale, key);
		}
		
		// getProperty returning its own key means no translation exists.
		if (value.equals(key)) { 
			return enumName; 
		}
		return value;
	}
	
	/**
	 * Returns the authorized value of the attribute at the given one-based index.
	 */
	private static String getEnum(Context ctx, IPLMDictionaryPublicAttributeItf p_type, String enumIndex) throws Exception {
		// enumIndex must be a decimal number from 1 to the number of authorized values; "1"
		// returns the first.
		int i = Integer.parseInt(enumIndex);
		return (String) p_type.getAuthorizedValues(ctx).get(i - 1);
	}
	/**
	 * Tells whether the number of indexed objects of the given type does not exceed the authorized threshold.
	 */
	
	public static boolean canBeModified(Context ctx, String p_type, String p_objectId,String ftsUrl) throws IOException, SAXException, ParserConfigurationException, MatrixException {
		
		// UniqueKey types are never counted and always pass.
		if ("UniqueKey".equalsIgnoreCase(p_type)) {
			return true;
		}
		String cmd, result="";
		String[] args;
		cmd="list expression '$1' select value dump;";
		args=new String[]{"threshold"};
		result=((MQLExecParams)((MQLExecParams)((MQLExecParams)((MQLExecParams)MQLExecParams.getParams().setCmd(cmd)).setArgs(args)).setHistoryOff(false)).setTriggerOff(false)).exec(ctx);
		if(!result.isEmpty()) {
			result=result.replace("\n", "");
		} 
	
		int threshold;
		// The threshold environment variable wins, then the threshold MQL expression with its
		// newlines removed, then _AuthorizedThreshold.
		if(null != Sys.getEnv("threshold")) { 
			threshold = Integer.parseInt(Sys.getEnv("threshold"));	
		} else if(!result.isEmpty()) {
			threshold=Integer.parseInt(result);
		} else { 
			threshold=_AuthorizedThreshold;
		}
		// p_objectId is passed to getNHits as the name, so it is searched as a type, relationship
		// or interface name according to p_type.
		int objects=Integer.parseInt(getNHits(ctx, getFTSURL(ctx), p_type, p_objectId, null));
		return (objects<=threshold);
	}
	
	/**
	 * True only when listing the program returns exactly its name; a null or empty name gives
	 * false without any query.
	 */
	public static boolean isProgramInstalled(Context ctx, String p_programName) throws MatrixException {
		
		boolean isInstalled = false;
		
		if (p_programName != null && !p_programName.isEmpty()) {
			String mqlRes = MqlUtil.mqlCommand(ctx, false, "list program $1;", false, new String[]{p_programName});
			isInstalled = mqlRes != null && mqlRes.equals(p_programName);
		}
		
		return isInstalled;
	}

}
