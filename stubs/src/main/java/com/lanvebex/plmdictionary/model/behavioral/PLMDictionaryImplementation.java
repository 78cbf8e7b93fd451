/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryImplementation): an <Implementation Name FileLocation Language/> of a procedure. */
package com.lanvebex.plmdictionary.model.behavioral;

import org.w3c.dom.Element;

public class PLMDictionaryImplementation {
	private final Element _xml;

	PLMDictionaryImplementation(Element xml) {
		_xml = xml;
	}

	public String getName() {
		return _xml.getAttribute("Name");
	}

	public String getFileLocation() {
		return _xml.getAttribute("FileLocation");
	}

	public String getLanguage() {
		return _xml.getAttribute("Language");
	}
}
