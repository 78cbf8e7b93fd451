/* Stand-in for the PLM dictionary runtime (the enumeration of an Enumeration attribute, PLMDictionaryAttribute.getEnumImpl()). */
package com.lanvebex.plmdictionary.model;

public class PLMDictionaryEnum {
	private final String _name;

	PLMDictionaryEnum(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
