/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryVolatile): a <Volatile> attribute of a .metadata package. */
package com.lanvebex.plmdictionary.model;

import org.w3c.dom.Element;

public class PLMDictionaryVolatile extends PLMDictionaryItem {
	private final PLMDictionaryBaseClass _owner;

	PLMDictionaryVolatile(Element xml, PLMDictionaryModeler modeler, PLMDictionaryBaseClass owner) {
		super(xml, modeler);
		_owner = owner;
	}

	public String getTypeName() {
		return attr("TypeName");
	}

	public String getAccessMode() {
		return attr("AccessMode");
	}

	public String getAccessor() {
		return attr("Accessor");
	}

	public String getMagnitude() {
		return attr("Magnitude");
	}

	public boolean isMultiValuated() {
		return yes("MultiValuated");
	}

	/** "Owner.name". */
	public String getFullName() {
		return _owner.getName() + "." + getName();
	}
}
