/*
 * Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model): not a class of the runtime, the
 * common part of what is read from one element of a .metadata package (its Name, its XML attributes and its
 * <Property Name Value/> children).
 */
package com.lanvebex.plmdictionary.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class PLMDictionaryItem {
	final Element _xml;
	final PLMDictionaryModeler _modeler;
	private final Map<String, String> _properties = new LinkedHashMap<>();

	PLMDictionaryItem(Element xml, PLMDictionaryModeler modeler) {
		_xml = xml;
		_modeler = modeler;
		for (Element property : children(xml, "Property"))
			_properties.put(property.getAttribute("Name"), property.getAttribute("Value"));
	}

	public String getName() {
		return _xml.getAttribute("Name");
	}

	public String getPropertyValue(String name) {
		return _properties.get(name);
	}

	public List<String> getPropertiesNames() {
		return new ArrayList<>(_properties.keySet());
	}

	/** The XML attribute, null when absent. */
	String attr(String name) {
		return _xml.hasAttribute(name) ? _xml.getAttribute(name) : null;
	}

	boolean yes(String name) {
		String value = _xml.getAttribute(name);
		return value.equalsIgnoreCase("Yes") || value.equalsIgnoreCase("TRUE");
	}

	/** The items of a ';' (or blank) separated list attribute. */
	List<String> list(String name) {
		List<String> items = new ArrayList<>();
		for (String item : _xml.getAttribute(name).split("[;\\s]+"))
			if (!item.isEmpty())
				items.add(item);
		return items;
	}

	static List<Element> children(Element parent, String... tags) {
		List<Element> elements = new ArrayList<>();
		List<String> wanted = Arrays.asList(tags);
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && wanted.contains(node.getNodeName()))
				elements.add((Element) node);
		return elements;
	}

	@Override
	public String toString() {
		return getName();
	}
}
