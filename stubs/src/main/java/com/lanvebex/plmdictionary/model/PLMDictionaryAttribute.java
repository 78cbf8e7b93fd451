/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryAttribute): a <Simple> attribute of a class, relation class, path type or extension of a .metadata package. */
package com.lanvebex.plmdictionary.model;

import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryBaseClass;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

import org.w3c.dom.Element;

public class PLMDictionaryAttribute extends PLMDictionaryItem {
	private final PLMDictionaryBaseClass _owner;

	PLMDictionaryAttribute(Element xml, PLMDictionaryModeler modeler, PLMDictionaryBaseClass owner) {
		super(xml, modeler);
		_owner = owner;
	}

	/** Type, String when absent. */
	public String getAttributeType() {
		String type = attr("Type");
		return type == null ? "String" : type;
	}

	public String getDefaultValue() {
		return attr("DefaultValue");
	}

	/** False only with HasDefault="No". */
	public boolean hasDefault() {
		return !"No".equalsIgnoreCase(attr("HasDefault"));
	}

	/** MaxLength, "" when absent. */
	public String getMaxLength() {
		return _xml.getAttribute("MaxLength");
	}

	public boolean isPLMImpacting() {
		return yes("PLMImpacting");
	}

	public boolean isResetOnCloning() {
		return yes("ResetOnCloning");
	}

	public boolean isResetOnNewVersion() {
		return yes("ResetOnNewVersion");
	}

	public boolean isMultiValuated() {
		return yes("MultiValuated");
	}

	public boolean isMultiline(Context context) {
		return yes("multiline");
	}

	/** Protection, External when absent. */
	public String getProtection() {
		String protection = attr("Protection");
		return protection == null ? "External" : protection;
	}

	/** CustomerExposition, None when absent. */
	public String getCustomerExposition() {
		String exposition = attr("CustomerExposition");
		return exposition == null ? "None" : exposition;
	}

	/** The <Equal> values of the <Range>. */
	public List<String> getAuthorizedValues() {
		List<String> values = new ArrayList<>();
		for (Element range : children(_xml, "Range"))
			for (Element equal : children(range, "Equal"))
				values.add(equal.getTextContent().trim());
		return values;
	}

	public boolean hasRangeDefined() {
		return !getAuthorizedValues().isEmpty();
	}

	public boolean hasMagnitude() {
		return getMagnitude() != null;
	}

	public String getMagnitude() {
		return attr("Magnitude");
	}

	public String getPreferredUnit(Context context) {
		return attr("PreferredUnit");
	}

	public String getUIAccess(Context context) {
		return attr("UIAccess");
	}

	/** The enumeration of an Enumeration attribute: EnumName, or else the attribute's full name. */
	public PLMDictionaryEnum getEnumImpl() {
		String name = attr("EnumName");
		return new PLMDictionaryEnum(name == null ? getFullName() : name);
	}

	/** "Owner.name". */
	public String getFullName() {
		return _owner.getName() + "." + getName();
	}

	/** Nothing to do: the packages go into the stream as they were read. */
	public void setOnBuildDefinitionStream(boolean onBuildDefinitionStream) {
	}

	public IVPLMCoreDictionaryBaseClass getBaseClass(Context context) {
		return _owner;
	}
}
