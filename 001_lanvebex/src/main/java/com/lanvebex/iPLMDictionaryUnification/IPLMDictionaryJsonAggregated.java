package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Set;

/**
 * An element aggregated by a Type, Relationship or Interface (an attribute): its MQL is generated in the scope of its aggregator
 */
public abstract class IPLMDictionaryJsonAggregated extends IPLMDictionaryJsonObject {

	/**
	 * The Type, Relationship or Interface that aggregates this element
	 */
	protected final IPLMDictionaryJsonAggregator _aggregator;

	/**
	 * Constructor...
	 * 
	 * @param nature Nature of the aggregated element
	 * @param aggregator Its aggregator
	 * @param jsonObject JsonObject to be wrapped
	 * @param name Name of the aggregated element
	 */
	public IPLMDictionaryJsonAggregated(String nature, IPLMDictionaryJsonAggregator aggregator, JsonObject jsonObject, String name) {
		super(nature, aggregator._dictionaryJson, jsonObject, name);
		_aggregator = aggregator;
	}

	/**
	 * See extending class for implementation
	 * 
	 * @param output
	 * @param mqlScript
	 * @param mode "Local" or "Global"
	 */
	public abstract void generateMqlForJsonAdd(JsonObjectBuilder output, StringBuilder mqlScript, String mode);

	/**
	 * See extending class for implementation
	 * 
	 * @param mqlScript
	 * @param mode "Local" or "Global"
	 * @param iDefinition
	 */
	public abstract void generateMqlForJsonDelete(StringBuilder mqlScript, String mode, JsonObject iDefinition) throws Exception;

	/**
	 * See extending class for implementation
	 * 
	 * @param output
	 * @param mqlScript
	 * @param mode "Local" or "Global"
	 * @param iOtherDefinition
	 * @return Set<IPLMDictionaryJsonImpact>
	 */
	public abstract Set<IPLMDictionaryJsonImpact> generateMqlForJsonCompare(JsonObjectBuilder output, StringBuilder mqlScript, String mode, JsonObject iOtherDefinition);

	/**
	 * See extending class for implementation
	 * 
	 * @param output
	 * @param mqlScript
	 * @param mode "Local" or "Global"
	 * @param oldDefinition
	 * @param iCanBeChanged
	 */
	public abstract void generateMqlForJsonModify(JsonObjectBuilder output, StringBuilder mqlScript, String mode, JsonObject oldDefinition, boolean iCanBeChanged) throws Exception;
}
