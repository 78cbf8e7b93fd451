/*
 * Adapts a behavior program to the core program interface. File location and language are read
 * through the caller's Context, the name without one, and the signature is wrapped in a core
 * signature adapter.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreProgramItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreSignatureItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionarySignatureItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryCoreProgramImpl implements IPLMDictionaryCoreProgramItf 
{
	private IPLMDictionaryProgramItf _program;
	
	public IPLMDictionaryCoreProgramImpl(IPLMDictionaryProgramItf paramIPLMDictionaryProgramItf)
	{
		this._program = paramIPLMDictionaryProgramItf;
	}
	
	public String getFileLocation(Context paramContext) throws MatrixException
	{
		return this._program.getFileLocation(paramContext);
	}

	public String getLanguage(Context paramContext) throws MatrixException
	{
		return this._program.getLanguage(paramContext);
	}

	public String getName()
	{
		return this._program.getName();
	}

	public IPLMDictionaryCoreSignatureItf getSignature(Context paramContext) throws MatrixException
	{
		IPLMDictionarySignatureItf localIPLMDictionarySignatureItf = this._program.getSignature(paramContext);
		// A null signature from the underlying program stays null instead of being wrapped, so
		// callers must check for null before using the result.
		return localIPLMDictionarySignatureItf == null ? null : new IPLMDictionaryCoreSignatureImpl(localIPLMDictionarySignatureItf);
	}
}
