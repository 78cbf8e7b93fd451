/*
 * Wraps an internal dimension for the public interface. Name, MKS factors, epsilon, declaration
 * rank and storage unit are forwarded directly. Unit results are rewrapped: the unit list is
 * rebuilt as public unit wrappers, and the MKS unit is wrapped only when one exists.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicDimensionItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicUnitItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryDimensionItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUnitItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPublicDimensionImpl implements IPLMDictionaryPublicDimensionItf
{
	private IPLMDictionaryDimensionItf _dicoDimension = null;

	/**
	 * The constructor is protected, so instances are created by code in this package or by
	 * subclasses.
	 */
	protected IPLMDictionaryPublicDimensionImpl(IPLMDictionaryDimensionItf iPLMDicoDimensionItf) throws MatrixException
	{
		_dicoDimension = iPLMDicoDimensionItf;
	}

	public String getName(Context context)
	{
		return _dicoDimension.getName(context);
	}
	
	/**
	 * Builds a fresh list that wraps each internal unit in the same order. An empty internal list
	 * gives an empty public list, and changes to the returned list do not reach the dimension.
	 */
	public List<IPLMDictionaryPublicUnitItf> getUnits(Context context) throws MatrixException
	{
		List<IPLMDictionaryUnitItf> units = _dicoDimension.getUnits(context);
		List<IPLMDictionaryPublicUnitItf> publicUnits = new ArrayList<IPLMDictionaryPublicUnitItf>();
		for(IPLMDictionaryUnitItf unit : units)
		{
			publicUnits.add(new IPLMDictionaryPublicUnitImpl(unit));
		}
		return publicUnits;	
	}
	
	public int[] getMKSFactors(Context context) throws MatrixException
	{
		return _dicoDimension.getMKSFactors(context);
	}
	
	/**
	 * A NumberFormatException from the wrapped dimension's epsilon lookup propagates to the caller
	 * unchanged, alongside MatrixException.
	 */
	public double getEpsilon(Context context) throws NumberFormatException, MatrixException
	{
		return _dicoDimension.getEpsilon(context);
	}
	
	/**
	 * A dimension with no MKS unit returns null instead of a wrapper around null.
	 */
	public IPLMDictionaryPublicUnitItf getMKSUnit(Context context) throws MatrixException
	{
		IPLMDictionaryUnitItf unit = _dicoDimension.getMKSUnit(context);
		if(unit != null)
			return new IPLMDictionaryPublicUnitImpl(unit);
		else return null;
	}

	public String getDeclarationRank(Context context) throws MatrixException{
		
		return _dicoDimension.getDeclarationRank(context);
	
	}

	public String getStorageUnit(Context context) throws MatrixException{
		
		return _dicoDimension.getStorageUnit(context);
	
	}

}
