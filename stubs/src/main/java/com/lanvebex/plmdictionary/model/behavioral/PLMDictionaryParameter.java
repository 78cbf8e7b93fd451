/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryParameter): a <Parameter Name DataType Lower Upper MultiValuated Direction/> of a signature. */
package com.lanvebex.plmdictionary.model.behavioral;

import org.w3c.dom.Element;

public class PLMDictionaryParameter {
	private final Element _xml;

	PLMDictionaryParameter(Element xml) {
		_xml = xml;
	}

	public String getName() {
		return _xml.getAttribute("Name");
	}

	public String getDataType() {
		return _xml.getAttribute("DataType");
	}

	/** Lower, 0 when absent. */
	public int getLower() {
		return bound("Lower", 0);
	}

	/** Upper (-1: unbounded), 1 when absent. */
	public int getUpper() {
		return bound("Upper", 1);
	}

	public boolean isMultiValuated() {
		return _xml.getAttribute("MultiValuated").equalsIgnoreCase("Yes");
	}

	private int bound(String name, int absent) {
		return _xml.hasAttribute(name) ? Integer.parseInt(_xml.getAttribute(name)) : absent;
	}
}
