/*
 * Adapts a PLMDictionaryImplementation to the implementation interface by forwarding file
 * location, language and name to the object wrapped at construction.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryImplementationItf;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryImplementation;

public class PLMDictionaryImplementationFromMetadata implements IPLMDictionaryImplementationItf
	{
	private PLMDictionaryImplementation _impl;
	/**
	 * A null argument is stored as is, and each getter then throws NullPointerException.
	 */
	public PLMDictionaryImplementationFromMetadata(PLMDictionaryImplementation aI)
		{
		_impl = aI;
		}
	
	@Override
	public String getFileLocation()
		{
		return  _impl.getFileLocation();
		}

	@Override
	public String getLanguage()
		{
		return  _impl.getLanguage();
		}

	@Override
	public String getName()
		{
		return  _impl.getName();
		}

	}
