/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryRelationClass): a <RelationClass> of a .metadata package. */
package com.lanvebex.plmdictionary.model;

import java.util.Map;

import org.w3c.dom.Element;

public class PLMDictionaryRelationClass extends PLMDictionaryType {
	PLMDictionaryRelationClass(Element xml, PLMDictionaryModeler modeler) {
		super(xml, modeler);
	}

	@Override
	Map<String, ? extends PLMDictionaryBaseClass> kind() {
		return PLMDictionary.getDictionary()._relations;
	}
}
