/*
 * Exposes a behavioral signature's input and output parameters as lists of the parameter
 * interface, read from the wrapped signature on every call.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryParameterItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionarySignatureItf;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionarySignature;

import java.util.List;

/**
 * Implementation de IPLMDictionarySignatureItf
 */
public class IPLMDictionarySignatureFromMetadata implements IPLMDictionarySignatureItf {
	
	private PLMDictionarySignature _signature;

	public IPLMDictionarySignatureFromMetadata(PLMDictionarySignature sig) {
		_signature = sig;
	}

	@Override
	public List<IPLMDictionaryParameterItf> getInputs() {
		// IPLMDictionaryHelper.wrap receives the interface type,
		// IPLMDictionaryParameterFromMetadata as the adapter class and the raw input list;
		// getOutputs does the same with the output list.
		return IPLMDictionaryHelper.wrap(IPLMDictionaryParameterItf.class, IPLMDictionaryParameterFromMetadata.class, _signature.getInputParameters());
	}

	@Override
	public List<IPLMDictionaryParameterItf> getOutputs() {
		return IPLMDictionaryHelper.wrap(IPLMDictionaryParameterItf.class, IPLMDictionaryParameterFromMetadata.class, _signature.getOutputParameters());
	}

}
