/*
 * Adapts a public dictionary property to the unification property interface by forwarding its name
 * and value getters to the held property. The other wrappers' list-building methods create one of
 * these for each source property.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;

public class IPLMDictionaryPropertyWrapper implements IPLMDictionaryPropertySerializableItf {

	private IPLMDictionaryPublicPropertySerializableItf _property;

	public IPLMDictionaryPropertyWrapper(IPLMDictionaryPublicPropertySerializableItf property) {
		_property = property;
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
