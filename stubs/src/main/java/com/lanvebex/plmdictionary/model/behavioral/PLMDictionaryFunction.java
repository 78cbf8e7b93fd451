/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryFunction): a <Function Name> of a .proc file. */
package com.lanvebex.plmdictionary.model.behavioral;

import org.w3c.dom.Element;

public class PLMDictionaryFunction extends PLMDictionaryProcedure {
	public PLMDictionaryFunction(Element xml) {
		super(xml);
	}
}
