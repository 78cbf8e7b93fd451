/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.behavioral.PLMDictionarySignature): the <Signature> of a procedure, its <Parameter>s by Direction (in, out). */
package com.lanvebex.plmdictionary.model.behavioral;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PLMDictionarySignature {
	private final List<PLMDictionaryParameter> _inputs = new ArrayList<>();
	private final List<PLMDictionaryParameter> _outputs = new ArrayList<>();

	/** xml: the <Signature>, null for a procedure without one. */
	PLMDictionarySignature(Element xml) {
		for (Node node = xml == null ? null : xml.getFirstChild(); node != null; node = node.getNextSibling())
			if (node.getNodeName().equals("Parameter"))
				(((Element) node).getAttribute("Direction").equalsIgnoreCase("out") ? _outputs : _inputs)
						.add(new PLMDictionaryParameter((Element) node));
	}

	public Collection<PLMDictionaryParameter> getInputParameters() {
		return new ArrayList<>(_inputs);
	}

	public Collection<PLMDictionaryParameter> getOutputParameters() {
		return new ArrayList<>(_outputs);
	}
}
