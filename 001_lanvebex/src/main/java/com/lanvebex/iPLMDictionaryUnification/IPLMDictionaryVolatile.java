/*
 * Presents one volatile dictionary element through a single class whose behaviour comes from the
 * implementation chosen at construction. That implementation is an IPLMDictionaryM1Volatile read
 * from the database declaration by name, an IPLMDictionaryVolatileInitFromMetadata built from a
 * PLMDictionaryVolatile, or any implementation passed in directly. Every accessor except getName
 * forwards to it with the caller's context, so its results and exceptions are the implementation's
 * own. The short name is kept locally and fixed at construction.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.implementation.files.IPLMDictionaryVolatileInitFromMetadata;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Volatile;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryTracerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryVolatile;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryVolatile implements IPLMDictionaryVolatileItf {
	/**
	 * Set by every constructor and never replaced, so all delegated calls go to the same
	 * implementation for the life of the object.
	 */
	private IPLMDictionaryVolatileItf _impl;
	private String _name;

	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	// init from database declaration
	public IPLMDictionaryVolatile(String __VolatileName) throws MatrixException
	{
		// DELEGATE
		_name = __VolatileName;		
		// Start and end traces bracket the implementation build and appear only when trace logging
		// is enabled for IPLMDictionaryAccess.
		IPLMDictionaryTracerItf tracer = new IPLMDictionaryTracer();
		tracer.trace("Start ## Build IPLMDictionaryVolatile from Database declaration : " + __VolatileName);
		_impl = new IPLMDictionaryM1Volatile(__VolatileName);
		tracer.trace("End ## Build IPLMDictionaryVolatile from Database declaration : " + __VolatileName);
	}
	//--------------------------------------------------------------------------------------
	// init from an existing implementation
	public IPLMDictionaryVolatile(IPLMDictionaryVolatileItf impl, String name)
	{
		_name = name;
		// Stored as given with no null check, so a null impl fails only later, on the first
		// delegated call.
		_impl = impl;
	}
	
	public IPLMDictionaryVolatile(PLMDictionaryVolatile plmdv) {
		// The short name is copied from the metadata object, so plmdv must be non-null.
		_name = plmdv.getName();
		IPLMDictionaryTracerItf tracer = new IPLMDictionaryTracer();
		tracer.trace("Start ## Build IPLMDictionaryVolatile from metadata declaration : " + plmdv.getName());
		_impl = new IPLMDictionaryVolatileInitFromMetadata(plmdv);
		tracer.trace("End ## Build IPLMDictionaryVolatile from metadata declaration : " + plmdv.getName());

	}


	//--------------------------------------------------------------------------------------
	// Volatile method
	//--------------------------------------------------------------------------------------
	public String getTypeName(Context ctx) throws MatrixException
	{
		return _impl.getTypeName(ctx);
	}
	//--------------------------------------------------------------------------------------
	public String getAccessMode(Context ctx) throws MatrixException
	{
		return _impl.getAccessMode(ctx);
	}
	//--------------------------------------------------------------------------------------
	public String getDimension(Context ctx) throws MatrixException
	{
		return _impl.getDimension(ctx);
	}

	public String getAccessor(Context context) throws MatrixException {
		return _impl.getAccessor(context);
	}

	//--------------------------------------------------------------------------------------
	// get property value from name
	public String getPropertyValue(Context context, String propertyName) throws MatrixException
	{
		return _impl.getPropertyValue(context, propertyName);
	}
	//--------------------------------------------------------------------------------------
	public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException
	{
		return _impl.getProperties(context);
	}
	//--------------------------------------------------------------------------------------
	// get short name
	public String getName()
	{
		// Returns the stored short name without consulting the implementation, unlike getFullName
		// below.
		return _name;
	}
	// get full name
	public String getFullName(Context ctx) throws MatrixException
	{
		return _impl.getFullName(ctx);
	}
	/**
	 * The answer depends on which implementation was chosen, so it is delegated rather than fixed
	 * as in IPLMDictionaryVault.
	 */
	public boolean fromFileDico() 
	{
		//get from impl !!!	
		return _impl.fromFileDico();
	}


	public boolean isMultiValuated(Context context) throws MatrixException {
		return _impl.isMultiValuated(context);
	}
}
