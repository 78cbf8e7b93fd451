/*
 * Adapts a dictionary package from the unification layer to the core package interface by
 * delegating every call to the wrapped package. Calls that need a Context pass it straight through
 * to the underlying package. Their results reach the caller in one of three ways. Lists of
 * packages, derivable classes and interfaces, elements and properties are re-typed through
 * IPLMDictionaryHelper.wrap as core interface lists. Typed codes are reduced to plain ints with
 * toInt. Plain strings, booleans and the class and interface lists come back unchanged.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreClassItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreInterfaceItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCorePackageItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCorePropertyItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryCorePackageImpl implements IPLMDictionaryCorePackageItf 
{
	/**
	 * The wrapped package that every method reads from; it is set once in the constructor and has
	 * no setter.
	 */
	private IPLMDictionaryPackageItf _package;

	public IPLMDictionaryCorePackageImpl(IPLMDictionaryPackageItf paramIPLMDictionaryPackageItf)
	{
		this._package = paramIPLMDictionaryPackageItf;
	}

	public void dumpAsXML(Context paramContext, Writer paramWriter) throws MatrixException, IOException
	{
		this._package.dumpAsXML(paramContext, paramWriter);
	}

	/**
	 * Unlike getDerivableClasses, this returns the unification-layer class objects as they are,
	 * without core wrappers.
	 */
	public List<IPLMDictionaryClassItf> getClasses(Context paramContext) throws MatrixException
	{
		return this._package.getClasses(paramContext);
	}

	public List<IPLMDictionaryCorePackageItf> getCustoPackages(Context paramContext) throws MatrixException
	{
		// The wrapper class given here is this class itself, so each customization package is
		// exposed through the same delegating adapter.
		return IPLMDictionaryHelper.wrap(IPLMDictionaryCorePackageItf.class, IPLMDictionaryCorePackageImpl.class, this._package.getCustoPackages(paramContext));
	}

	public int getCustomerExposition(Context paramContext) throws MatrixException
	{
		// The underlying exposition value is converted with toInt, so callers get an int code
		// instead of the unification-layer type.
		return this._package.getCustomerExposition(paramContext).toInt();
	}

	public String getArchitecture(Context paramContext) throws MatrixException
	{
		return this._package.getArchitecture(paramContext);
	}

	public List<IPLMDictionaryCoreClassItf> getDerivableClasses(Context paramContext) throws MatrixException
	{
		// The helper receives both the core interface and IPLMDictionaryCoreClassImpl, so the
		// returned list is typed as core class interfaces.
		return IPLMDictionaryHelper.wrap(IPLMDictionaryCoreClassItf.class, IPLMDictionaryCoreClassImpl.class, this._package.getDerivableClasses(paramContext));
	}

	public List<IPLMDictionaryCoreInterfaceItf> getDerivableInterfaces(Context paramContext) throws MatrixException
	{
		return IPLMDictionaryHelper.wrap(IPLMDictionaryCoreInterfaceItf.class, IPLMDictionaryCoreInterfaceImpl.class, this._package.getDerivableInterfaces(paramContext));
	}

	public List<IPLMDictionaryCoreEntityItf> getElements(Context paramContext) throws MatrixException
	{
		return IPLMDictionaryHelper.wrap(IPLMDictionaryCoreEntityItf.class, IPLMDictionaryCoreEntityImpl.class, this._package.getElements(paramContext));
	}

	/**
	 * Like getClasses, this returns the unification-layer interface objects unwrapped.
	 */
	public List<IPLMDictionaryInterfaceItf> getInterfaces(Context paramContext) throws MatrixException
	{
		return this._package.getInterfaces(paramContext);
	}

	public String getName()
	{
		return this._package.getName();
	}

	public int getPackageType(Context paramContext) throws MatrixException
	{
		// As with getCustomerExposition, the package type is handed out as its int code through
		// toInt.
		return this._package.getPackageType(paramContext).toInt();
	}

	public List<String> getPrerequisites(Context paramContext) throws MatrixException
	{
		return this._package.getPrerequisites(paramContext);
	}

	public List<IPLMDictionaryCorePropertyItf> getProperties(Context paramContext) throws MatrixException
	{
		// This call uses the two-argument form of wrap, with only the target interface and no
		// implementation class, unlike the other wrapped lists here.
		return IPLMDictionaryHelper.wrap(IPLMDictionaryCorePropertyItf.class, this._package.getProperties(paramContext));
	}

	public String getPropertyValue(Context paramContext, String paramString) throws MatrixException
	{
		return this._package.getPropertyValue(paramContext, paramString);
	}

	public boolean isCusto(Context paramContext) throws MatrixException
	{
		return this._package.isCusto(paramContext);
	}

	public boolean isSpecializable(Context paramContext) throws MatrixException
	{
		return this._package.isSpecializable(paramContext);
	}
}
