/*
 * Adapts a dictionary property to the serializable property interface by returning the wrapped
 * property's name and value unchanged; it keeps no other state and makes no database call.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;

public class IPLMDictionaryM1PropertySerializer implements IPLMDictionaryPropertySerializableItf {

	private IPLMDictionaryProperty _property; 
	
	public IPLMDictionaryM1PropertySerializer(IPLMDictionaryProperty itf){
		_property = itf;
	}
	
	@Override
	public String getPropertyName() {
		return _property.getPropertyName();
	}

	@Override
	public String getPropertyValue() {
		return _property.getPropertyValue();
	}

}
