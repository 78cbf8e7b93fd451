/*
 * Presents a dictionary vault through the core vault interface. Description, host and path are
 * read from the wrapped vault with the caller's Context, and shared object behavior is inherited
 * from IPLMDictionaryCoreObjectImpl.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreVaultItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVault;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryCoreVaultImpl extends IPLMDictionaryCoreObjectImpl implements IPLMDictionaryCoreVaultItf 
{

	private IPLMDictionaryVault _vault;
	
	public IPLMDictionaryCoreVaultImpl(IPLMDictionaryVault paramIPLMDictionaryVault)
	{
		// The vault goes to the superclass and is also kept typed as IPLMDictionaryVault so the
		// getters below can use the vault-specific methods.
		super(paramIPLMDictionaryVault);
		this._vault = paramIPLMDictionaryVault;
	}

	public String getDescription(Context paramContext) throws MatrixException
	{
		return this._vault.getDescription(paramContext);
	}

	public String getHost(Context paramContext) throws MatrixException
	{
		return this._vault.getHost(paramContext);
	}

	public String getPath(Context paramContext) throws MatrixException
	{
		return this._vault.getPath(paramContext);
	}
}
