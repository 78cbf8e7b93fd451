/*
 * Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryModeler): one loaded
 * .metadata package (<Package Name UseNames ModelerType UseProcedures ...>) and the elements it declares.
 */
package com.lanvebex.plmdictionary.model;

import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryFunction;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

import org.w3c.dom.Element;

public class PLMDictionaryModeler extends PLMDictionaryItem {
	final String _text;
	final boolean _fromResources;
	final List<PLMDictionaryType> _types = new ArrayList<>();
	final List<PLMDictionaryRelationClass> _relations = new ArrayList<>();
	final List<PLMDictionaryExtensionType> _extensions = new ArrayList<>();
	final List<PLMDictionaryPathType> _pathTypes = new ArrayList<>();
	final List<PLMDictionaryUK> _uks = new ArrayList<>();
	final List<PLMDictionaryDiscipline> _disciplines = new ArrayList<>();

	/** text: the file as read, xml: its root <Package>. */
	PLMDictionaryModeler(String text, Element xml, boolean fromResources) {
		super(xml, null);
		_text = text;
		_fromResources = fromResources;
		for (Element e : children(xml, "Class"))
			_types.add(new PLMDictionaryType(e, this));
		for (Element e : children(xml, "RelationClass"))
			_relations.add(new PLMDictionaryRelationClass(e, this));
		for (Element e : children(xml, "Extension", "CustomerExtension"))
			_extensions.add(new PLMDictionaryExtensionType(e, this));
		for (Element e : children(xml, "PathType"))
			_pathTypes.add(new PLMDictionaryPathType(e, this));
		for (Element e : children(xml, "UniqueKey"))
			_uks.add(new PLMDictionaryUK(e, this));
		for (Element e : children(xml, "Discipline"))
			_disciplines.add(new PLMDictionaryDiscipline(e, this));
	}

	/** UseNames (blank or ';' separated). */
	public List<String> getUseModelerNames() {
		return list("UseNames");
	}

	/** The names of UseProcedures: the .proc files of the package. */
	List<String> getUseProcedures() {
		return list("UseProcedures");
	}

	public boolean isKindOfModelerType(String modelerType) {
		return modelerType.equalsIgnoreCase(_xml.getAttribute("ModelerType"));
	}

	/** Not a Core, Abstract or Top modeler. */
	public boolean isCustoModeler() {
		return !isKindOfModelerType("Core") && !isKindOfModelerType("Abstract") && !isKindOfModelerType("Top");
	}

	public boolean isCustoModeler(Context context) {
		return isCustoModeler();
	}

	public boolean isDeployment() {
		return isKindOfModelerType("Deployment");
	}

	public boolean isSpecialization() {
		return isKindOfModelerType("Specialization");
	}

	public String getCustomerExposition() {
		return attr("CustomerExposition");
	}

	/** Architecture, from the attribute or else the property. */
	public String getArchitecture(Context context) {
		String architecture = attr("Architecture");
		return architecture != null ? architecture : getPropertyValue("Architecture");
	}

	public List<PLMDictionaryType> getTypes() {
		return new ArrayList<>(_types);
	}

	public List<PLMDictionaryExtensionType> getExtensionTypes() {
		return new ArrayList<>(_extensions);
	}

	public List<PLMDictionaryPathType> getPathTypes() {
		return new ArrayList<>(_pathTypes);
	}

	public List<PLMDictionaryUK> getUKs() {
		return new ArrayList<>(_uks);
	}

	/** The functions of the procedure files named by UseProcedures. */
	public List<PLMDictionaryFunction> getFunctions() {
		return PLMDictionary.getDictionary().functionsOf(this);
	}

	/** Nothing to do: the package goes into the stream as it was read. */
	public void setOnBuildDefinitionStream(boolean onBuildDefinitionStream) {
	}

	/** Writes the package as it was read, from <Package on (with an XML declaration first when withDeclaration). */
	public void dumpAsXML(Writer writer, boolean withDeclaration) throws IOException {
		if (withDeclaration)
			writer.write("<?xml version=\"1.0\"?>\n");
		writer.write(_text.substring(_text.indexOf("<Package")));
	}
}
