/*
 * Public view of a dictionary class. Entity-level behaviour comes from the parent wrapper.
 * Class-specific queries (abstractness, extensibility, kind-of checks and core type) go to the
 * same object, which this class holds under its class type.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPublicClassImpl extends IPLMDictionaryPublicEntityImpl implements IPLMDictionaryPublicClassItf
{
	private IPLMDictionaryClassItf _dicoClass;
	
	public IPLMDictionaryPublicClassImpl(IPLMDictionaryClassItf dicoClass)
	{
		// The parent receives the same object as the field below, so inherited entity methods and
		// these class methods answer for one underlying class.
		super(dicoClass);
		_dicoClass = dicoClass;
	}
	
	@Override
	public boolean isAbstract(Context context) throws MatrixException {

		return _dicoClass.isAbstract(context);
	}
	
	@Override
	public boolean isExtensible(Context context) throws MatrixException {
		
		return _dicoClass.isExtensible(context);
	}

	@Override
	public boolean isKindOf(Context context, String symClassName) throws MatrixException{
		
		return _dicoClass.isKindOf(context, symClassName);
	
	}
	
	/**
	 * Only the string form of the internal core type is exposed.
	 */
	public String getCoreType(Context context) throws MatrixException{
		
		return _dicoClass.getCoreType(context).toString();
	
	}


}
