/*
 * Wraps a database vault as a dictionary element. Description, host, path and name are read
 * straight from the wrapped Vault. Property lookups go through an IPLMDictionaryM1Properties
 * helper, created once per wrapper from this element and the MQL command given to the constructor.
 * find builds a fresh wrapper from a name lookup rather than using the vault already held.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Properties;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryElementItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryMqlCommandItf;

import java.util.List;

import matrix.db.Context;
import matrix.db.Vault;
import matrix.util.MatrixException;

public class IPLMDictionaryVault implements IPLMDictionaryElementItf {

	private Vault _vault;
	private IPLMDictionaryM1Properties _properties;

	//--------------------------------------------------------------------------------------
	// constructor
	//--------------------------------------------------------------------------------------
	public IPLMDictionaryVault(Vault vault, IPLMDictionaryMqlCommandItf command)
	{
		_vault = vault;
		// Built here so getPropertyValue and getProperties share one helper; the command may be
		// null, as it is for wrappers made by find.
		_properties = new IPLMDictionaryM1Properties(this, command);
	}
	
	// find vault with the same name
	//--------------------------------------------------------------------------------------
	public IPLMDictionaryVault find(Context ctx, String __vaultName) throws MatrixException {
		new IPLMDictionaryTracer().trace("Start ## find IPLMDictionaryClass : " + __vaultName);
		// Looks the name up in the vault list read through ctx; the vault wrapped by this instance
		// plays no part.
		Vault vault =  Vault.getVaults(ctx, true).find(__vaultName);
		// A missing vault yields null, so callers must check before use; a match gets a wrapper
		// with no MQL command.
		return (vault != null ? new IPLMDictionaryVault(vault, null) : null);
	}

	//--------------------------------------------------------------------------------------
	// Vault method
	//--------------------------------------------------------------------------------------
	public String getDescription(Context ctx) throws MatrixException
	{
		return _vault.getDescription(ctx);
	}
	//--------------------------------------------------------------------------------------
	public String getHost(Context ctx) throws MatrixException
	{
		return _vault.getHost(ctx);
	}
	//--------------------------------------------------------------------------------------
	public String getPath(Context ctx) throws MatrixException
	{
		return _vault.getPath(ctx);
	}
	//--------------------------------------------------------------------------------------
	// get property value from name
	public String getPropertyValue(Context ctx, String name) throws MatrixException
	{
		return _properties.getPropertyValue(ctx, name);
	}
	//--------------------------------------------------------------------------------------
	public List<IPLMDictionaryProperty> getProperties(Context ctx) throws MatrixException
	{
		return _properties.getProperties(ctx);
	}
	//--------------------------------------------------------------------------------------
	// get name
	public String getName()
	{
		return _vault.getName();
	}
	
	public boolean fromFileDico() {
		// Always false for vaults, whereas IPLMDictionaryVolatile asks its implementation.
		return false;
	}

}
