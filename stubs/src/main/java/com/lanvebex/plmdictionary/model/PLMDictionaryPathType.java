/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryPathType): a <PathType> of a .metadata package, or a <Path> of a class. */
package com.lanvebex.plmdictionary.model;

import java.util.Map;

import org.w3c.dom.Element;

public class PLMDictionaryPathType extends PLMDictionaryType {
	PLMDictionaryPathType(Element xml, PLMDictionaryModeler modeler) {
		super(xml, modeler);
	}

	@Override
	Map<String, ? extends PLMDictionaryBaseClass> kind() {
		return PLMDictionary.getDictionary()._pathTypes;
	}
}
