package com.lanvebex.iPLMDictionaryUnification.util;

/**
 *
 * JSONBuilder class is a simple JSON builder.
 *
 * It is a toolbox for creating JSON strings. It could create two types of JSON structure, an array and
 * an object, and then put fields in objects or arrays and finalize all and return a JSON string.
 */

public class JSONBuilder {

	// String builder for arrays and objects
	private StringBuilder _JSONArray = null;
	/**
	 * The array and the object are built independently in the same instance. Each is open from
	 * construction and is reopened after finalizing.
	 */
	private StringBuilder _JSONObject = null;

	// Number of fields added so far
	private int _JSONArrayLength = 0;
	private int _JSONObjectLength = 0;

	/**
	 * default constructor
	 */
	public JSONBuilder(){
		// Both builders start with their opening bracket, so finalizing with no fields yields "[]"
		// or "{}".
		_JSONArray= new StringBuilder();
		_JSONArray.append("[");

		_JSONObject= new StringBuilder();
		_JSONObject.append("{");
	}

	/**
	 * Add a string field in the array. If no array is created, you will get a console
	 * message to avoid error/exception.
	 *
	 * @param value : value to put in
	 *
	 * @return nothing but may message to console
	 */
	public void addFieldInArray(String value){
		addFieldInArray(value, false);
	}

	/**
	 * Add a field in the array
	 *
	 * @param value : value to put in
	 * @param isRaw : a boolean indicating if the input string contains JSON strings (true), or a
	 *            simple string that will be parsed as "string" (false)
	 *
	 * @return nothing but may message to console
	 */
	public void addFieldInArray(String value, boolean isRaw){
		// A comma goes before every field but the first. Plain values are quoted and escaped,
		// while raw values are appended verbatim and must already be valid JSON. Adding "a" and
		// then raw "1" gives ["a",1].
		if(_JSONArray == null)
			System.err.println("You are trying to add a field to an empty array. "+
					"First, call the method \"Create array\", and then add string to it.");
		else{
			// Add comma if needed
			if(_JSONArrayLength != 0)
				_JSONArray.append(",");

			// Add value
			if(isRaw == false)
				escape(_JSONArray.append("\""), value).append("\"");
			else
				_JSONArray.append(value);

			// Increment field counter
			_JSONArrayLength++;
		}
	}

	/**
	 * Finalize an array and get the JSON string
	 *
	 * @return a JSON string or nothing if an object or an array is not defined
	 */
	public String finalizeArray(){
		// Stays empty when there is no array.
		String value = "";

		if(_JSONArray == null)
			System.err.println("You are trying to finalize an array but no array is created. "
					+ "Call first the method createArray.");
		else{
			// Closes, captures and reopens the array, so one builder can produce several arrays in
			// turn, each starting with no fields.
			_JSONArray.append("]");

			value = _JSONArray.toString();

			// reset object
			_JSONArray = new StringBuilder();
			_JSONArray.append("[");
			_JSONArrayLength = 0;
		}

		return value;
	}

	/**
	 *
	 * Add a field in the jsonObject
	 *
	 * @param name : name of the field
	 * @param value : value of the field
	 *
	 * @return nothing
	 */
	public void addFieldInJSONObject(String name, int value){
		// Passed as raw, so the number is written unquoted, for example "n": 5.
		addFieldInJSONObject(name, Integer.toString(value), true);
	}

	/**
	 * Add a field in the jsonObject
	 *
	 * @param name : name of the field
	 * @param value : value of the field
	 *
	 * @return nothing
	 */
	public void addFieldInJSONObject(String name, String value){
		addFieldInJSONObject(name, value, false);
	}

	/**
	 * Add a field in the jsonObject
	 *
	 * @param name : name of the field
	 * @param value : value of the field
	 * @param isRaw : a boolean indicating if the input string contains JSON strings (true), or a
	 *            simple string that will be parsed as "string" (false)
	 *
	 * @return nothing
	 */
	public void addFieldInJSONObject(String name, String value, boolean isRaw){
		// check if we have really an object and not an array
		if(_JSONObject == null)
			System.err.println("You are trying to add a field in a JSONObject, but none is created. "+
					"First, call the method \"createJSONObject\", and then add field to it.");
		else{
			// Check comma if it is not the first field
			if(_JSONObjectLength != 0)
				_JSONObject.append(",");

			// Add field append the field to the object
			if(isRaw == false)
				escape(_JSONObject.append("\"").append(name).append("\": \""), value).append("\"");
			else
				_JSONObject.append("\"").append(name).append("\": ").append(value);

			// Increment field counter
			_JSONObjectLength++;
		}
	}

	/**
	 * Finalize a jsonObject and get the JSON string
	 *
	 * @return JSONObect a JSON formatted string
	 */
	public String finalizeJSONObject(){
		String value = "";

		// check if we have really an object and not an array
		if(_JSONObject == null)
			System.err.println("You are trying to finalize an JSONObject but no JSONObject is created. "
					+ "Call first the method createJSONObject.");
		else{

			// Same close, capture and reopen cycle as finalizeArray, with the field count reset to
			// zero.
			_JSONObject.append("}");

			value = _JSONObject.toString();

			// Reset object
			_JSONObject = new StringBuilder();
			_JSONObject.append("{");
			_JSONObjectLength = 0;
		}

		return value;
	}

	@Override
	public String toString(){
		return "The method toString is not implemented for this class.";
	}

	/**
	 *
	 * Escape char to avoid JSON syntax error
	 *
	 * @param dest : String builder to append result
	 * @param s : the string that may contain char to escape
	 *
	 * @return the object string builder
	 */
	private StringBuilder escape(StringBuilder dest, CharSequence s) {
		// A null value becomes the text null. Because callers wrap it in quotes, the field reads
		// "null" as a string, not JSON null.
		if (s == null)
			return dest.append("null");
		else {
			// Only backslash, double quote and these five control characters are escaped. Every
			// other character is copied unchanged.
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '\\':
					dest.append("\\\\");
					break;
				case '\b':
					dest.append("\\b");
					break;
				case '\f':
					dest.append("\\f");
					break;
				case '\n':
					dest.append("\\n");
					break;
				case '\r':
					dest.append("\\r");
					break;
				case '\t':
					dest.append("\\t");
					break;
				case '"':
					dest.append("\\\"");
					break;
				default:
					dest.append(c);
					break;
				}
			}
		}
		return dest;
	}
}
