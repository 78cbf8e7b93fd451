/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryUK): a <UniqueKey Name ClassName ExtensionName AttributeNames/> of a .metadata package. */
package com.lanvebex.plmdictionary.model;

import java.util.List;

import org.w3c.dom.Element;

public class PLMDictionaryUK extends PLMDictionaryItem {
	PLMDictionaryUK(Element xml, PLMDictionaryModeler modeler) {
		super(xml, modeler);
	}

	/** The names of AttributeNames ("a;b;"). */
	public List<String> getAttributes() {
		return list("AttributeNames");
	}

	/** The loaded class named by ClassName, null when it names a relation class. */
	public PLMDictionaryType getTypeImpl() {
		return PLMDictionary.getDictionary()._classes.get(_xml.getAttribute("ClassName"));
	}

	public PLMDictionaryRelationClass getRelationTypeImpl() {
		return PLMDictionary.getDictionary()._relations.get(_xml.getAttribute("ClassName"));
	}

	public PLMDictionaryExtensionType getExtensionImpl() {
		return PLMDictionary.getDictionary()._extensions.get(_xml.getAttribute("ExtensionName"));
	}
}
