/*
 * Exposes a behavior parameter through the core parameter interface by forwarding its data type,
 * name and multi-valued flag to the wrapped parameter, with no Context needed.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreParameterItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryParameterItf;

public class IPLMDictionaryCoreParameterImpl implements IPLMDictionaryCoreParameterItf 
{
	/**
	 * The parameter all three getters read from, assigned only in the constructor.
	 */
	private IPLMDictionaryParameterItf _parameter;
	
	public IPLMDictionaryCoreParameterImpl(IPLMDictionaryParameterItf paramIPLMDictionaryParameterItf)
	{
		this._parameter = paramIPLMDictionaryParameterItf;
	}
	
	public String getDataType()
	{
		return this._parameter.getDataType();
	}

	public String getName()
	{
		return this._parameter.getName();
	}

	public boolean isMultiValued()
	{
		return this._parameter.isMultiValued();
	}
}
