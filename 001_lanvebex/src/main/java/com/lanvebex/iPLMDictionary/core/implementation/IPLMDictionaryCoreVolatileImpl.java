/*
 * Adapts a volatile dictionary item to the core volatile interface on top of the shared object
 * adapter. Access mode, accessor and type name are each read from the wrapped item with the
 * caller's Context and returned unchanged.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryCoreVolatileImpl extends IPLMDictionaryCoreObjectImpl
implements IPLMDictionaryCoreVolatileItf 
{
	private IPLMDictionaryVolatileItf _volatile;
	
	public IPLMDictionaryCoreVolatileImpl(IPLMDictionaryVolatileItf paramIPLMDictionaryVolatileItf)
	{
		// The superclass receives the same object, which is also kept here as the
		// volatile-specific type that the getters below need.
		super(paramIPLMDictionaryVolatileItf);
		this._volatile = paramIPLMDictionaryVolatileItf;
	}
	
	public String getAccessMode(Context paramContext) throws MatrixException
	{
		return this._volatile.getAccessMode(paramContext);
	}

	public String getAccessor(Context paramContext) throws MatrixException
	{
		return this._volatile.getAccessor(paramContext);
	}

	public String getTypeName(Context paramContext) throws MatrixException
	{
		// The type name comes from the volatile item itself, through the same field as the other
		// two getters.
		return _volatile.getTypeName(paramContext);
	}

}
