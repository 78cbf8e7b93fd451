package com.lanvebex.iPLMDictionaryUnification.interfaces;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a MQL command used in the iPLM Dictionary
 */
public interface IPLMDictionaryMqlCommandItf
{	
	/**
	 * Appends the given string to the MQL command and returns the command
	 */
	public IPLMDictionaryMqlCommandItf append(String pString);
	
	/**
	 * Return the list which represents all this MQL command's tokens separating the tokens
	 * while ignoring delimiters.
	 */
	public List<String> tokenizedMql(Context pContext) throws MatrixException;
	
	/**
	 * Return the list which represents all this MQL command's tokens separating the tokens
	 * with delimiters
	 */
	public List<String> tokenizedMql(Context pContext, String delim) throws MatrixException;
	
	/**
	 * Returns the MQL command
	 */
	public String mql(Context pContext) throws MatrixException;
	
	/**
	 * Print the mql action on the iPLM Tracer
	 */
	public void print();
}
