/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryDiscipline): a <Discipline Name> of a .metadata package, with its properties (KweLabel, KweDisciplineAttributeValue). */
package com.lanvebex.plmdictionary.model;

import org.w3c.dom.Element;

public class PLMDictionaryDiscipline extends PLMDictionaryItem {
	PLMDictionaryDiscipline(Element xml, PLMDictionaryModeler modeler) {
		super(xml, modeler);
	}
}
