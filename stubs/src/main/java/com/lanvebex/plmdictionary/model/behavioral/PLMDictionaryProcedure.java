/*
 * Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryProcedure):
 * a <Procedure Name> of a .proc file (<ProcedurePackage>), with its <Implementation>s and its <Signature>.
 */
package com.lanvebex.plmdictionary.model.behavioral;

import java.util.HashSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PLMDictionaryProcedure {
	private final String _name;
	private final HashSet<PLMDictionaryImplementation> _implementations = new HashSet<>();
	private final PLMDictionarySignature _signature;

	/** Built by the dictionary when it reads a .proc file. */
	public PLMDictionaryProcedure(Element xml) {
		_name = xml.getAttribute("Name");
		Element signature = null;
		for (Node node = xml.getFirstChild(); node != null; node = node.getNextSibling())
			if (node.getNodeName().equals("Implementation"))
				_implementations.add(new PLMDictionaryImplementation((Element) node));
			else if (node.getNodeName().equals("Signature"))
				signature = (Element) node;
		_signature = new PLMDictionarySignature(signature);
	}

	public String getName() {
		return _name;
	}

	public HashSet<PLMDictionaryImplementation> getImplementationsImpl() {
		return new HashSet<>(_implementations);
	}

	public PLMDictionarySignature getSignatureImpl() {
		return _signature;
	}
}
