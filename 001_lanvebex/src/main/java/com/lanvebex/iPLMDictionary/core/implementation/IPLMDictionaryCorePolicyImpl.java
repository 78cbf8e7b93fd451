/*
 * Presents a dictionary policy through the core policy interface. Description, sequence and
 * first-in-sequence queries go to the wrapped policy with the caller's Context, and inherited
 * behavior comes from IPLMDictionaryCoreObjectImpl.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCorePolicyItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryPolicy;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryCorePolicyImpl extends IPLMDictionaryCoreObjectImpl implements IPLMDictionaryCorePolicyItf 
{

	private IPLMDictionaryPolicy _policy;
	
	public IPLMDictionaryCorePolicyImpl(IPLMDictionaryPolicy paramIPLMDictionaryPolicy)
	{
		// The same policy goes to the superclass and is also kept in a field of its own type,
		// because the policy-specific getters below need IPLMDictionaryPolicy methods.
		super(paramIPLMDictionaryPolicy);
		this._policy = paramIPLMDictionaryPolicy;
	}
	
	public String getDescription(Context paramContext) throws MatrixException
	{
		return this._policy.getDescription(paramContext);
	}

	public String getSequence(Context paramContext) throws MatrixException
	{
		return this._policy.getSequence(paramContext);
	}

	public String getFirstInSequence(Context paramContext) throws MatrixException
	{
		return this._policy.getFirstInSequence(paramContext);
	}
}
