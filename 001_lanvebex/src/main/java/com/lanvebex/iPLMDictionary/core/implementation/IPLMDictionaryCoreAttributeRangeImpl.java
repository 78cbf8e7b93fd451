package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class defines the attribute range for the IPLMDictionaryCore API,
 *  it implements <b>IPLMDictionaryCoreAttributeRangeItf</b> and delegates class request to an <b>IPLMDictionaryAttributeRangeItf</b> object.
 * 
 */
public class IPLMDictionaryCoreAttributeRangeImpl implements IPLMDictionaryCoreAttributeRangeItf {
	/**
	 * Every getter forwards straight to this range, with no caching, so each call reaches the
	 * wrapped object again.
	 */
	private IPLMDictionaryAttributeRangeItf _range;
	
	/**
	 * getRange in the attribute wrapper never passes null here. This constructor does not check,
	 * so a null range fails on the first getter call.
	 */
	public IPLMDictionaryCoreAttributeRangeImpl(IPLMDictionaryAttributeRangeItf range) {
		this._range = range;
	}
	
	/**
	 * Returns the Attribute "Equal" range.
	 * 
	 * @param context : current context
	 * @return The values of the Equal range
	 * @throws MatrixException
	 */
	public List<String> getEqualValues(Context context) throws MatrixException {
		// The equal and not-equal getters return lists of string values, while the greater and
		// less getters each return a single int bound.
		return _range.getEqualValues(context);
	}
	
	/**
	 * Returns the Attribute "Greater than or equal to" range.
	 * 
	 * @param context : current context
	 * @return The value of the Greater than or equal to range
	 * @throws MatrixException
	 */
	public int getGreaterEqualValue(Context context) throws MatrixException {
		return _range.getGreaterEqualValue(context);
	}
	
	/**
	 * Returns the Attribute "Greater than" range.
	 * 
	 * @param context : current context
	 * @return The value of the Greater than range
	 * @throws MatrixException
	 */
	public int getGreaterValue(Context context) throws MatrixException {
		return _range.getGreaterValue(context);
	}
	
	/**
	 * Returns the Attribute "Less than or equal to" range.
	 * 
	 * @param context : current context
	 * @return The value of the Less than or equal to range
	 * @throws MatrixException
	 */
	public int getLessEqualValue(Context context) throws MatrixException {
		return _range.getLessEqualValue(context);
	}
	
	/**
	 * Returns the Attribute "Less than" range.
	 * 
	 * @param context : current context
	 * @return The value of the Less than range
	 * @throws MatrixException
	 */
	public int getLessValue(Context context) throws MatrixException {
		return _range.getLessValue(context);
	}
	
	/**
	 * Returns the Attribute "Not Equal" range.
	 * 
	 * @param context : current context
	 * @return The value of the Not Equal range
	 * @throws MatrixException
	 */
	public List<String> getNotEqualValues(Context context)
			throws MatrixException {
		return _range.getNotEqualValues(context);
	}

}
