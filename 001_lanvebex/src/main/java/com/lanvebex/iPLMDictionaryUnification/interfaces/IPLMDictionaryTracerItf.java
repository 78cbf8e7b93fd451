package com.lanvebex.iPLMDictionaryUnification.interfaces;

/**
 * Interface used in iPLM Dictionary to trace something from the dictionary
 */
public interface IPLMDictionaryTracerItf
{
	/**
	 * Trace a String message
	 */
	public void trace(String message);

	/**
	 * Trace a String message
	 * with the desired log Level
	 * 0 for an error 
	 * 1 for a warning 
	 * 2 for a info 
	 */
	public void trace(int level, String message);
}
