/*
 * Presents a unique key through the serializable interface. It returns the key's name, item list
 * and interface name, plus the name of its class or, when the key has no class, of its
 * relationship type.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryUniqueKeySerializableItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1UniqueKeySerializer implements IPLMDictionaryUniqueKeySerializableItf {

	private IPLMDictionaryUniqueKeyItf _uniqueKey; 
	
	public IPLMDictionaryM1UniqueKeySerializer(IPLMDictionaryUniqueKeyItf uniqueKeyItf){
		_uniqueKey = uniqueKeyItf;
	}

	@Override
	public List<String> getAttributesNames(Context iContext) throws MatrixException {
		// The key's items are reported as its attribute names.
		return _uniqueKey.getUniqueKeyItems(iContext);
	}

	@Override
	public String getClassName(Context iContext) throws MatrixException {
		// A class takes precedence; only when getClass yields null is the relationship type's name
		// returned.
		IPLMDictionaryClassItf classItf = _uniqueKey.getClass(iContext);
		if (classItf!= null) {
			return classItf.getName();
		} else {
			return _uniqueKey.getRelationshipType(iContext).getName();
		}
	}

	@Override
	public String getInterfaceName(Context iContext) throws MatrixException {
		// Null when the key is tied to no interface.
		IPLMDictionaryInterfaceItf interfaceItf = _uniqueKey.getInterface(iContext);
		if (interfaceItf!= null) {
			return interfaceItf.getName();
		} 
		return null;
	}

	@Override
	public String getName() {
		return _uniqueKey.getName();
	}
	
}
