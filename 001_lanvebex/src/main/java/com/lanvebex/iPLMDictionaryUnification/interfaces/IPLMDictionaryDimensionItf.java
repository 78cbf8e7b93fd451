/*
 * Exposes a dimension's name, its units and MKS unit, its MKS factors as an int array, an epsilon,
 * a declaration rank and a storage unit.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which exposes a digital 3D metric dimension (like a length, a mass, etc...)
 * 
 */
public interface IPLMDictionaryDimensionItf
{
	public String getName(Context pContext);
	public List<IPLMDictionaryUnitItf> getUnits(Context pContext) throws MatrixException;
	public int[] getMKSFactors(Context pContext) throws MatrixException;
	/**
	 * Callers should expect an unchecked NumberFormatException as well as MatrixException.
	 */
	public double getEpsilon(Context pContext) throws NumberFormatException, MatrixException;
    public IPLMDictionaryUnitItf getMKSUnit(Context pContext) throws MatrixException;
	public String getDeclarationRank(Context pContext) throws MatrixException;
	public String getStorageUnit(Context pContext) throws MatrixException;
}
