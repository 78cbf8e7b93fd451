/*
 * Sends dictionary trace messages to an SLF4J logger named after a module, which defaults to
 * IPLMDictionaryAccess. Messages are written at trace level and only when that logger has trace
 * enabled.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryTracerItf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPLMDictionaryTracer implements IPLMDictionaryTracerItf {
	private static int _traceThreshold = 1;
	private String _module;
    private Logger _logger;

   	public IPLMDictionaryTracer()
	{
        _module = "IPLMDictionaryAccess";
   		_logger = LoggerFactory.getLogger(_module);
	}
    
   	public IPLMDictionaryTracer(String module)
	{
        _module = module;
   		_logger = LoggerFactory.getLogger(_module);
	}

	
	public void trace(String m)
	{
		trace(_traceThreshold, m);
	}
	
	/**
	 * The level argument is not consulted; whether anything is logged depends only on isTracing.
	 */
	public void trace(int l, String m)
	{
		if (isTracing())
		{
			_logger.trace(m);
		}
	}
		
	private boolean isTracing()
	{
		return (_logger != null) && _logger.isTraceEnabled();
	}
	
}
