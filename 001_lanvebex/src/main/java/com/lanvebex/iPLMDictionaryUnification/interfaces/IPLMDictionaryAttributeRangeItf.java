/*
 * Describes an attribute's range constraint: lists of equal and not-equal values, four integer
 * bounds for strict and inclusive greater or less comparisons, and translation of values through
 * NLS bundles, singly, as lists or as a map.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import java.util.HashMap;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a dictionary attribute range
 */
public interface IPLMDictionaryAttributeRangeItf
{
	public List<String> getEqualValues(Context pContext) throws MatrixException;
	public List<String> getNotEqualValues(Context pContext) throws MatrixException;
    /**
     * All four bounds are returned as int, so these getters cannot express a bound that is not an
     * integer.
     */
    public int getGreaterValue(Context pContext) throws MatrixException;
	public int getLessValue(Context pContext) throws MatrixException;
    public int getGreaterEqualValue(Context pContext) throws MatrixException;
	public int getLessEqualValue(Context pContext) throws MatrixException;
	
	public String getNLSValue(Context pContext, final String pMessage)throws MatrixException;
	public String getNLSValue(Context pContext, final String pMessage, final String pBundle,boolean pAnyLocale)	throws MatrixException;
	
	/**
	 * The list overloads translate several values in one call; the second adds a bundle and a
	 * locale flag, like the four-argument getNLSValue.
	 */
	public List<String> getNLSValues(Context pContext, List<String> values) throws MatrixException;
	public List<String> getNLSValues(Context pContext, List<String> values, String pBundle,boolean pAnyLocale) throws MatrixException;
	public List<String> getNLSValues(Context pContext, String pBundle,boolean pAnyLocale)throws MatrixException;

	public HashMap<String,String> getAllNLSValues(Context pContext, String pBundle,boolean pAnyLocale)throws MatrixException;
}
