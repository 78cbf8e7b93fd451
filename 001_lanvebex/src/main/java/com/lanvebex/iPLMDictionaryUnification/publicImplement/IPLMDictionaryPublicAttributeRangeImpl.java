/*
 * Exposes an internal attribute range through the public range interface. Each NLS lookup and the
 * equal-values query go to the wrapped range, and its result is returned unchanged.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeRangeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeRangeItf;

import java.util.HashMap;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPublicAttributeRangeImpl  implements IPLMDictionaryPublicAttributeRangeItf{
	/**
	 * Set only by the constructor and read by every method, so a null range fails on first use.
	 */
	private IPLMDictionaryAttributeRangeItf _range ;

	public IPLMDictionaryPublicAttributeRangeImpl(IPLMDictionaryAttributeRangeItf iPLMDicoAttributeRangeItf)
	{
		_range = iPLMDicoAttributeRangeItf;
	}
	
	public List<String> getNLSValues(Context context, List<String> rangeValues, String language, boolean exact) throws MatrixException{
		
		return _range.getNLSValues(context, rangeValues, language, exact);
	
	}

	/**
	 * This wrapper returns the wrapped range's map directly and makes no copy of its own.
	 */
	@Override
	public HashMap<String, String> getAllNLSValues(Context context, String language, boolean exact) throws MatrixException{
		
		return _range.getAllNLSValues(context, language, exact);
	}

	public String getNLSValue(Context context, String language, String rangeValue, boolean exact) throws MatrixException {
		
		return _range.getNLSValue(context, rangeValue, language, exact);
	}

	/**
	 * The list of equal values comes straight from the wrapped range and depends only on the
	 * context.
	 */
	@Override
	public List<String> getEqualValues(Context context) throws MatrixException {
		
		return _range.getEqualValues(context);
	
	}

}
