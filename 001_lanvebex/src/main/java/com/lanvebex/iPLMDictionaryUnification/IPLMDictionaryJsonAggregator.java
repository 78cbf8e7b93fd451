package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import matrix.util.MatrixException;

/**
 * This class defines some services that are needed for both classes aggregated and aggregator
 */
public abstract class IPLMDictionaryJsonAggregator extends IPLMDictionaryJsonObject {

	/**
	 * Keys of the icon definitions
	 */
	protected static String[] ICON_KEYS = IPLMDictionaryJsonifier.ICON_KEYS;

	/**
	 * Constructor...
	 * 
	 * @param iDictionary Dictionary
	 * @param oJsonObject JsonObject to be wrapped
	 */
	public IPLMDictionaryJsonAggregator(IPLMDictionaryJson iDictionary, JsonObject oJsonObject) {
		super(iDictionary, oJsonObject);
	}


	/**
	 * See extending class for implementation
	 * 
	 * @param output
	 * @param mqlScript
	 * @param iOldDefinition
	 * @param iNewDefinition
	 * 
	 * @return Set<IPLMDictionaryJsonImpact>
	 */
	public abstract Set<IPLMDictionaryJsonImpact> generateMqlForJsonCompare(JsonObjectBuilder output, StringBuilder mqlScript, JsonObject iOldDefinition, JsonObject iNewDefinition);


	/**
	 * See extending class for implementation
	 * 
	 * @param output
	 * @param mqlScript
	 * @param iDefinition
	 */
	public abstract Set<IPLMDictionaryJsonImpact> generateMqlForJsonAdd(JsonObjectBuilder output, StringBuilder mqlScript, JsonObject iDefinition);


	/**
	 * See extending class for implementation
	 * 
	 * @param output
	 * @param mqlScript
	 * @param iDefinition
	 * @return false if the aggregator must not be regenerated in the output
	 */
	public abstract boolean generateMqlForJsonDelete(JsonObjectBuilder output, StringBuilder mqlScript, JsonObject iDefinition);


	/**
	 * See extending class for implementation
	 * 
	 * @param output
	 * @param mqlScript
	 * @param newDefinition
	 * @param oldDefinition
	 * @param iCanBeChanged
	 */
	public abstract void generateMqlForJsonModify(JsonObjectBuilder output, StringBuilder mqlScript, JsonObject newDefinition, JsonObject oldDefinition, boolean iCanBeChanged);


	/**
	 * Initialization of the Visitor in charge of adding and updating the aggregator as well as in charge of removing the original aggregator from output if pending modifications
	 * 
	 * @param oGenerator Previous visitor
	 * @param aggregatorNature Nature of the added aggregator
	 * @param oMqlCmd Used to generate the MQL script
	 * @param oIcons Optional
	 * @param oNlsTransaction Used to collect the internationalized strings to be added/replaced in ADMIN
	 * @param iCanBeChanged Passed to the modification of the aggregator definition
	 * @param iDeletion Used to define if it is a deletion (true) or an addition (false)
	 * @return The new initialization of the Visitor that can be used to generate the final JSON, the final MQL script and updating icons
	 */
	IPLMDictionaryJsonVisitor<JsonObjectBuilder> aggregatorAlterer(IPLMDictionaryJsonVisitor<JsonObjectBuilder> oGenerator,
			String aggregatorNature,
			StringBuilder oMqlCmd,
			Consumer<JsonObject> oIcons,
			IPLMDictionaryResourcesUpdater.Transaction<?> oNlsTransaction,
			boolean iCanBeChanged,
			boolean iDeletion) {
		// Wraps oGenerator. The pending definition of the matching aggregator is held back during
		// the visit, then re-emitted from done() after add, modify or delete MQL has been
		// generated, so it reaches oGenerator once and after all other classes.
		return new IPLMDictionaryJsonVisitor<JsonObjectBuilder>() {

			// Read once when the visitor is created; _jsonObject must hold "Name" and "Package"
			// strings or getString throws here.
			final String aggregatorName = _jsonObject.getString("Name");
			final String aggregatorPackage = _jsonObject.getString("Package");
			final List<String> listExtendingItf = new ArrayList<>();
			JsonObject aggregatorDefinition = null;

			/**
			 * 
			 * @param iClass
			 * 			Class currently generated
			 * @param iClassName
			 * 			Name of the class currently generated
			 * @param iPendingClass
			 * 			Definition of the pending class
			 * @return Definition of the pending class (may be null if the class should not be regenerated)
			 */
			final JsonObject alterAggregator(String iClass, String iClassName, JsonObject iPendingClass) {
				// The nature is compared ignoring case but the name exactly. If the aggregator is
				// visited twice, the last pending definition wins.
				if(iClass.equalsIgnoreCase(aggregatorNature) && aggregatorName.equals(iClassName)) {
					aggregatorDefinition = iPendingClass;
					return null;
				} else {
					return iPendingClass;
				}
			}


			@Override
			public void visitPackage(String iName, JsonObject iPendingPackage) {
				// The packages do not need any modification
				oGenerator.visitPackage(iName, iPendingPackage);
			}


			@Override
			public void visitType(String iName, JsonObject iPendingType) {
				JsonObject vTypeDefinition = alterAggregator("Type", iName, iPendingType);
				if(vTypeDefinition != null) {
					oGenerator.visitType(iName, vTypeDefinition);
				}
			}


			@Override
			public void visitInterface(String iName, JsonObject iPendingInterface) {
				// The key is built from the nature, e.g. "ScopeTypes" for nature "Type". Every
				// interface listing this aggregator in its scope is recorded, and an interface
				// that lists it twice is recorded twice.
				final JsonArray vScopes = iPendingInterface.getJsonArray("Scope"+aggregatorNature+"s");
				if(vScopes != null) {
					for(int i = 0; i < vScopes.size(); i++) {
						if(_name.equals(vScopes.getString(i,""))) {
							listExtendingItf.add(iPendingInterface.getString("Name"));
						}
					}
				}
				// The scope check runs before the interface may itself be held back, so every
				// visited interface is checked.
				JsonObject vIntDefinition = alterAggregator("Interface", iName, iPendingInterface);
				if(vIntDefinition != null) {
					oGenerator.visitInterface(iName, vIntDefinition);
				}
			}


			@Override
			public void visitRelationship(String iName, JsonObject iPendingRelationship) {
				JsonObject vRleDefinition = alterAggregator("Relationship", iName, iPendingRelationship);
				if(vRleDefinition != null) {
					oGenerator.visitRelationship(iName, vRleDefinition);
				}
			}


			@Override
			public void visitUniqueKey(String iName, JsonObject iPendingUniqueKey) {
				JsonObject vUkeDefinition = alterAggregator("UniqueKey", iName, iPendingUniqueKey);
				if(vUkeDefinition != null) {
					oGenerator.visitUniqueKey(iName, vUkeDefinition);
				}
			}


			@Override
			public JsonObjectBuilder done(String iName) {
				JsonObjectBuilder vResult = jsonFactory().createObjectBuilder();

				vResult.add("Package", aggregatorPackage);
				vResult.add("Name", aggregatorName);
				vResult.add("Nature", aggregatorNature);
				// The output keeps the pending attributes unchanged, or gets an empty "Attributes"
				// object when there are none.
				if(aggregatorDefinition != null && aggregatorDefinition.containsKey("Attributes")) {
					vResult.add("Attributes", (JsonValue) aggregatorDefinition.get("Attributes"));
				} else {
					vResult.add("Attributes", jsonFactory().createObjectBuilder());
				}

				if(iDeletion) {

					// Checking if the aggregator can be deleted
					if(!listExtendingItf.isEmpty()) {
						StringBuilder vMessage = new StringBuilder();
						vMessage.append("This ").append(aggregatorNature.toLowerCase()).append(" '").append(_name)
						.append("' cannot be deleted. \n")
						.append("It is extended by '").append(listExtendingItf.toString()).append("'.\n")
						.append("You should first remove the type from all the extending interfaces.\n");
						throw _dictionaryJson.badRequest(vMessage.toString());
					}

					// A null result means nothing is re-emitted, so the aggregator drops out of
					// the output. With no pending definition, no delete MQL is generated.
					if(aggregatorDefinition == null || !generateMqlForJsonDelete(vResult, oMqlCmd, aggregatorDefinition)) {
						vResult = null;
					}
				} else {
					JsonObject vNewAggregator = null;
					// Set the icons for this aggregator
					try {
						// An add passes an empty object as the first argument, and a modify passes
						// null.
						if(aggregatorDefinition == null) {
							vNewAggregator = _dictionaryJson.updateIcons(jsonFactory().createObjectBuilder().build(), _jsonObject, aggregatorDefinition);
						} else {
							vNewAggregator = _dictionaryJson.updateIcons(null, _jsonObject, aggregatorDefinition);
						}
					} catch(MatrixException e) {
						logger.error("aggregatorAlterer>> Error while updating icons for {}", aggregatorName, e);
					}
					if(aggregatorDefinition == null) {
						generateMqlForJsonAdd(vResult, oMqlCmd, vNewAggregator);
					} else {
						generateMqlForJsonModify(vResult, oMqlCmd, vNewAggregator, aggregatorDefinition, iCanBeChanged);
					}
					if(vNewAggregator != null && oIcons != null) {
						oIcons.accept(vNewAggregator);
					}
					if(oNlsTransaction != null) {
						// Add the label in each of the selected languages
						IPLMDictionaryJsonAggregator.this.updateTranslation(oNlsTransaction, null, null, aggregatorDefinition, vResult);
					}
				}
				if(vResult != null) {
					// The nature is matched ignoring case. An unknown nature silently discards the
					// built result.
					switch (aggregatorNature.toLowerCase()) {
					case "type" -> {
						oGenerator.visitType(aggregatorName, vResult.build());
					}
					case "interface" -> {
						oGenerator.visitInterface(aggregatorName, vResult.build());
					}
					case "relationship" -> {
						oGenerator.visitRelationship(aggregatorName, vResult.build());
					}
					case "uniquekey" -> {
						oGenerator.visitUniqueKey(aggregatorName, vResult.build());
					}
					default -> {
						// NOP
					}
					}
				}
				// Always delegates, including after a deletion, so the chained visitors still
				// finish.
				return oGenerator.done(iName);
			}

		};
	}


	/**
	 * Initialization of the Visitor in charge of modifying the attributes of an aggregator
	 * 
	 * @param oGenerator Previous visitor
	 * @param oMqlCmd Used to generate the MQL script
	 * @param oNlsTransaction Used to collect the internationalized strings to be added/replaced in ADMIN
	 * @param iAggregatedMode Default mode ("Global" or local) when an attribute doesn't define it
	 * @param iCanBeChanged Passed to the modification of the attributes
	 * @param iDeletion Used to define if it is a deletion (true) or a modification (false)
	 * @return The new initialization of the Visitor that can be used to generate the final JSON and the final MQL script 
	 */
	IPLMDictionaryJsonVisitor<JsonObjectBuilder> attributeAlterer(IPLMDictionaryJsonVisitor<JsonObjectBuilder> oGenerator,
			StringBuilder oMqlCmd,
			IPLMDictionaryResourcesUpdater.Transaction<?> oNlsTransaction,
			String iAggregatedMode,
			boolean iCanBeChanged,
			boolean iDeletion) {
		// Rewrites the "Attributes" of the one matching aggregator and passes every other class
		// through. done() fails if that aggregator was never visited.
		return new IPLMDictionaryJsonVisitor<JsonObjectBuilder>() {

			boolean processed = false;
			final String aggregatorName = _jsonObject.getString("Name");
			// _jsonObject must hold a "Nature" string, unlike in aggregatorAlterer where the
			// nature is given as a parameter.
			final String aggregatorNature = _jsonObject.getString("Nature");
			final String aggregatorPackage = _jsonObject.getString("Package");

			final JsonObject alterAggregated(IPLMDictionaryJsonAggregated iAggregated, JsonObject iPendingAttribute) throws Exception {

				// An attribute is local by default unless iAggregatedMode is "Global" (any case).
				// A "Local" value in the pending attribute can override this default.
				boolean isLocal = IPLMDictionaryJsonObject.getJsonBoolean("Local",(iAggregatedMode == null || !iAggregatedMode.equalsIgnoreCase("Global")), iPendingAttribute);
				String vCustomPackage = IPLMDictionaryJsonObject.getJsonString("Package", aggregatorPackage, iPendingAttribute);

				String vMode = (isLocal ? "Local" : "Global");

				// On deletion, an attribute without a pending definition gets no MQL. Null is
				// always returned, so the attribute is dropped from the merged output.
				if(iDeletion) {
					if(iPendingAttribute != null) {
						iAggregated.generateMqlForJsonDelete(oMqlCmd, vMode, iPendingAttribute);
					}
					return null;
				} else {
					// Build update attributes
					final JsonObjectBuilder vMqlOutput = jsonFactory().createObjectBuilder();
					if(iPendingAttribute == null) {
						iAggregated.generateMqlForJsonAdd(vMqlOutput, oMqlCmd, vMode);
					} else {
						iAggregated.generateMqlForJsonModify(vMqlOutput, oMqlCmd, vMode, iPendingAttribute, iCanBeChanged);
					}

					if(oNlsTransaction != null) {
						iAggregated.updateTranslation(oNlsTransaction, aggregatorName, vMode, iPendingAttribute, vMqlOutput);
					}

					// Added after generation and translation. JsonObjectBuilder.add replaces an
					// existing key, so these values override whatever the generators wrote.
					vMqlOutput.add("Package", vCustomPackage);
					vMqlOutput.add("Owner", aggregatorName);
					vMqlOutput.add("ownerNature", aggregatorNature);

					// Stored as the strings "Yes" or "No", which IPLMDictionaryJsonBPSNlsifier
					// compares against "Yes".
					vMqlOutput.add("Local", (vMode.equals("Global") ? "No" : "Yes"));
					vMqlOutput.add("Name", iAggregated._name);

					return vMqlOutput.build();
				}

			}


			/**
			 * 
			 * @param iClass
			 * 			Class currently generated
			 * @param iClassName
			 * 			Name of the class currently generated
			 * @param iPendingClass
			 * 			Definition of the pending class (may be null)
			 * @return Definition of the pending class (may be null if the class should not be regenerated)
			 */
			final JsonObject alterAggregator(String iClass, String iClassName, JsonObject iPendingClass) {
				if(iClass.equalsIgnoreCase(aggregatorNature) && aggregatorName.equals(iClassName)) {
					try {
						processed = true;
						final JsonObject vPendingAttributes = iPendingClass.getJsonObject("Attributes");
						final Map<String, JsonObject> vAttrDescrMap = new HashMap<>();

						for(IPLMDictionaryJsonAttribute vAggregatedAttribute : IPLMDictionaryJsonAttribute.listAggregatedAttributes(IPLMDictionaryJsonAggregator.this)) {
							// Each pending attribute value must be a JSON object, or the cast
							// fails and is rethrown wrapped.
							JsonObject vAttrOutput = alterAggregated(vAggregatedAttribute, vPendingAttributes != null ? (JsonObject) vPendingAttributes.get(vAggregatedAttribute._name) : null);
							vAttrDescrMap.put(vAggregatedAttribute._name, vAttrOutput);
						}
						JsonObjectBuilder vAttributesOutput = jsonFactory().createObjectBuilder();
						// Pending attributes keep their order. A matched one is replaced by its
						// new output, or left out when that output is null. Removing it from the
						// map keeps it from being added again below.
						if(vPendingAttributes != null) {
							vPendingAttributes.forEach((k,v) -> {
								if(!vAttrDescrMap.containsKey(k)) {
									vAttributesOutput.add(k, v);
								} else {
									JsonObject vAttributeJson = vAttrDescrMap.remove(k);
									if(vAttributeJson != null) {
										vAttributesOutput.add(k,vAttributeJson);
									}
								}
							});
						}
						// What remains are aggregated attributes with no pending entry, i.e.
						// additions. They are appended in HashMap order, which is unspecified.
						vAttrDescrMap.forEach((k,v) -> {
							if(v != null) {
								vAttributesOutput.add(k,v);
							}
						});

						// Copies every pending key, then replaces "Attributes". _jsonObject is
						// updated too, so this object reflects the altered state.
						JsonObjectBuilder vNewJsonObject = jsonFactory().createObjectBuilder();
						iPendingClass.forEach(vNewJsonObject::add);
						_jsonObject = vNewJsonObject.add("Attributes", vAttributesOutput).build();

						return _jsonObject;
					} catch (IPLMDictionaryJsonException e) {
						throw e;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				} else {
					return iPendingClass;
				}
			}

			@Override
			public void visitPackage(String iName, JsonObject iPendingPackage) {
				// The packages do not need any modification
				oGenerator.visitPackage(iName, iPendingPackage);
			}


			@Override
			public void visitType(String iName, JsonObject iPendingType) {
				oGenerator.visitType(iName, alterAggregator("Type", iName, iPendingType));
			}


			@Override
			public void visitInterface(String iName, JsonObject iPendingInterface) {
				oGenerator.visitInterface(iName, alterAggregator("Interface", iName, iPendingInterface));
			}


			@Override
			public void visitRelationship(String iName, JsonObject iPendingRelationship) {
				oGenerator.visitRelationship(iName, alterAggregator("Relationship", iName, iPendingRelationship));
			}

			@Override
			public void visitUniqueKey(String iName, JsonObject iPendingUniqueKey) {
				// Unique keys never carry aggregated attributes here and pass through unchanged.
				oGenerator.visitUniqueKey(iName, iPendingUniqueKey);
			}

			@Override
			public JsonObjectBuilder done(String iName) {
				// Fails when no type, interface or relationship with this nature and name was
				// visited.
				if(!processed) {
					throw _dictionaryJson.badRequest("Aggregator " + aggregatorName + " doesn't exist (or wasn't indexed yet)");
				}
				return oGenerator.done(iName);
			}
		};
	}

}
