/*
 * Adapts a behavior signature to the core signature interface. Its input and output parameter
 * lists are re-typed through IPLMDictionaryHelper.wrap with IPLMDictionaryCoreParameterImpl as the
 * wrapper class, and neither getter takes a Context.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreParameterItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreSignatureItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionarySignatureItf;

import java.util.List;

public class IPLMDictionaryCoreSignatureImpl implements IPLMDictionaryCoreSignatureItf 
{
	private IPLMDictionarySignatureItf _signature;
	
	public IPLMDictionaryCoreSignatureImpl(IPLMDictionarySignatureItf paramIPLMDictionarySignatureItf)
	{
		this._signature = paramIPLMDictionarySignatureItf;
	}

	public List<IPLMDictionaryCoreParameterItf> getInputs()
	{
		// The wrap call is repeated on every call, so each call returns a new list rather than one
		// cached in this adapter.
		return IPLMDictionaryHelper.wrap(IPLMDictionaryCoreParameterItf.class, IPLMDictionaryCoreParameterImpl.class, this._signature.getInputs());
	}

	public List<IPLMDictionaryCoreParameterItf> getOutputs()
	{
		// Outputs are wrapped the same way as inputs, so both lists hold core parameter adapters.
		return IPLMDictionaryHelper.wrap(IPLMDictionaryCoreParameterItf.class, IPLMDictionaryCoreParameterImpl.class, this._signature.getOutputs());
	}

}
