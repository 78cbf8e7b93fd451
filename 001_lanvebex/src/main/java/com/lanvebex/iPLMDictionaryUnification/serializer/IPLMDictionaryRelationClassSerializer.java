/*
 * Writes one dictionary relation class as a RelationClass XML element through the pretty printer.
 * dumpAsXML drives the whole pass. It registers the name for translation with the owning package,
 * writes the opening tag's attributes, then nests simple attributes, volatiles, path types, the
 * collected property lines and the from/to sub-clauses. dumpXMLAttributes must run before the
 * property lines are written, because it is what builds _listIPLMPropertyLines. Each child
 * serializer gets this object as owner and the same definition-stream flag. Attributes and path
 * types also get the custo flag.
 */
package com.lanvebex.iPLMDictionaryUnification.serializer;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryPrettyPrinter;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryRelationClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryRelationClassSerializer extends
		IPLMDictionaryElementSerializer {
	/**
	 * Source of every name, property and reference written here; set once by the constructor.
	 */
	private IPLMDictionaryRelationClassSerializableItf _relation;

	public IPLMDictionaryRelationClassSerializer(
			IPLMDictionaryRelationClassSerializableItf relation) {
		_relation = relation;
	}

	public void dumpAsXML(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws MatrixException, IOException {
		pp.writeLn("<RelationClass");
		String name = _relation.getName();

		// The cast requires the owner to be a package serializer or null. The package name forms
		// the translation key root: owner "Pkg" gives "Package.Pkg." for this relation's name.
		IPLMDictionaryPackageSerializer owner = (IPLMDictionaryPackageSerializer) getOwner();
		if (null != owner && null != owner.getI18NSerializable()) {
			String rootTag = "Package" + "." + owner.getName() + ".";
			owner.getI18NSerializable().write(ctx, "Relation", rootTag, name);
		}

		// Attributes are indented one level under the "<RelationClass" line, and the tag is closed
		// with ">" only after them.
		pp.pushIndent();
		dumpXMLAttributes(ctx, pp);
		pp.popIndent();

		pp.writeLn(">");
		pp.pushIndent();

		// Children are written in a fixed order: simple attributes, volatiles, path types,
		// property lines, then sub-clauses.
		dumpSimple(ctx, pp);
		dumpVolatile(ctx, pp);

		dumpPathTypes(ctx, pp);

		// Relies on dumpXMLAttributes above having replaced _listIPLMPropertyLines with the lines
		// collected for this relation.
		_listIPLMPropertyLines.setOnBuildDefinitionStream(_onBuildDefinitionStream);
		_listIPLMPropertyLines.setOwner(this);
		_listIPLMPropertyLines.dumpAsXML(ctx, pp);

		dumpSubClauses(ctx, pp);
		pp.popIndent();

		pp.writeLn("</RelationClass>");
	}

	private void dumpPathTypes(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws MatrixException, IOException {
		for (Iterator<IPLMDictionaryPathTypeSerializableItf> it = _relation
				.getPathTypes(ctx).iterator(); it.hasNext();) {
			IPLMDictionaryPathTypeSerializer ptSerializer = new IPLMDictionaryPathTypeSerializer(
					it.next());
			// The custo flag is set on the child only when it is true here.
			if (_custo)
				ptSerializer.setCusto(true);
			ptSerializer.setOnBuildDefinitionStream(_onBuildDefinitionStream);
			ptSerializer.setOwner(this);
			ptSerializer.dumpAsXML(ctx, pp);
		}
	}

	private void dumpVolatile(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws MatrixException, IOException {
		List<IPLMDictionaryVolatileSerializableItf> vols = _relation
				.getVolatiles(ctx, false);
		for (Iterator<IPLMDictionaryVolatileSerializableItf> it = vols
				.iterator(); it.hasNext();) {
			IPLMDictionaryVolatileSerializer volSerializer = new IPLMDictionaryVolatileSerializer(
					it.next());
			volSerializer
					.setOnBuildDefinitionStream(_onBuildDefinitionStream);
			volSerializer.setOwner(this);
			volSerializer.dumpAsXML(ctx, pp);
		}
	}

	/**
	 * Writes Name, SuperName and Abstract, then attributes drawn from the relation's properties
	 * and, outside custo mode, the exposition attributes. It also builds the property line list
	 * that dumpAsXML writes later.
	 */
	private void dumpXMLAttributes(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws MatrixException, IOException {

		String header = "";
		// Any non-null OptionalRelationPrefix value makes the written name "Relation."-prefixed,
		// so "Foo" becomes Name="Relation.Foo".
		if (_relation.getPropertyValue(ctx, "OptionalRelationPrefix") != null) {
			header = "Relation.";
		}
		String name = _relation.getName();
		if (onBuildDefinitionStream()) {
			// Escaping applies only to the bare name; the "Relation." prefix is prepended
			// afterwards.
			name = checkNameForEscapeToXML(name, false);
		}

		pp.writeLn("Name=\"" + header + name + "\"");

		// The parent's own OptionalRelationPrefix decides its prefix, independently of this
		// relation's. Without a parent the super name is the fixed "RelationType".
		IPLMDictionaryEntitySerializableItf owner = _relation.getParent(ctx);
		if (owner != null) {
			String superHeader = "";
			if (owner.getPropertyValue(ctx, "OptionalRelationPrefix") != null) {
				superHeader = "Relation.";
			}
			pp.writeLn("SuperName=\"" + superHeader + owner.getName() + "\"");
		} else
			pp.writeLn("SuperName=\"RelationType\"");

		if (_relation.isAbstract(ctx))
			pp.writeLn("Abstract=\"Yes\"");
		else
			pp.writeLn("Abstract=\"No\"");

		List<IPLMDictionaryPropertySerializableItf> listIPLMProperties = new ArrayList<IPLMDictionaryPropertySerializableItf>();
		String magnitude = "";
		for (Iterator<IPLMDictionaryPropertySerializableItf> it = _relation
				.getProperties(ctx).iterator(); it.hasNext();) {
			IPLMDictionaryPropertySerializableItf prop = (IPLMDictionaryPropertySerializableItf) it
					.next();
			// indexOf(...) == 0 is a prefix test. Names starting with "IPML." are kept for the
			// property lines; UUID, 3DXMLExposed and Discipline become attributes; any other
			// property is dropped.
			if (prop.getPropertyName().indexOf("IPML.") == 0) {
				listIPLMProperties.add(prop);
			} else if (prop.getPropertyName().indexOf("UUID") == 0) {
				pp.writeLn("Uuid=\"" + prop.getPropertyValue() + "\"");
			} else if (prop.getPropertyName().indexOf("3DXMLExposed") == 0) {
				// Only the exact string "TRUE" gives level L1; any other value, "true" included,
				// gives L0.
				if (prop.getPropertyValue().equals("TRUE")) {
					pp.writeLn("CAAExposition=\"L1\"");
				} else
					pp.writeLn("CAAExposition=\"L0\"");
			} else if (prop.getPropertyName().indexOf("Discipline") == 0) {
				pp.writeLn("Discipline=\"" + prop.getPropertyValue() + "\"");
			}
		}

		// In custo mode neither CustomerExposition nor PublicResourceURI is written.
		if (!_custo) {
			IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition customerExpo = _relation
					.getCustomerExposition(ctx);
			// Any exposition other than PROGRAMMER or PROGRAMMERONLY, null included, is written as
			// "None".
			if (customerExpo == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER)
				pp.writeLn("CustomerExposition=\"Programmer\"");
			else if (customerExpo == IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY)
				pp.writeLn("CustomerExposition=\"ProgrammerOnly\"");
			else
				pp.writeLn("CustomerExposition=\"None\"");
			String publicResourceURI = _relation.getPublicResourceURI(ctx);
			if (null != publicResourceURI && !publicResourceURI.isEmpty()) {
				pp.writeLn("PublicResourceURI=\"" + publicResourceURI + "\"");
			}
		}

		// When the name was prefixed, the bare name is kept as a DatabaseName property line, e.g.
		// Name="Relation.Foo" with DatabaseName "Foo".
		if (header.length() > 0) {
			listIPLMProperties.add(new IPLMDictionaryProperty("DatabaseName",
					_relation.getName()));
		}
		_listIPLMPropertyLines = new IPLMDictionaryIPLMPropertiesSerializer(
				listIPLMProperties);

	}

	/**
	 * Writes up to four SubClause elements (from, to, fromrel, torel), each with its names joined
	 * by ";". A clause is omitted when it has no names.
	 */
	private void dumpSubClauses(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws MatrixException, IOException {
		IPLMDictionaryCoreItf dico = (new IPLMDictionaryCoreFactory())
				.getDictionary();
		String name = "";
		// Each name is appended with a trailing ";" that is cut off before writing, so ["A","B"]
		// yields "A;B". An "all" entry discards what was collected and stops the loop, giving
		// "BusinessType".
		for (Iterator<String> it = _relation.getReferencedClassNames(ctx,
				IPLMDictionaryAccessUtil.IPLMDictionaryClause.FROM).iterator(); it
				.hasNext();) {
			String n = it.next();
			if (n.equals("all")) {
				name = "BusinessType;";
				break;
			} else
				name += n + ";";
		}
		if (!name.isEmpty()) {
			pp.writeLn(subClause("from", name.substring(0, name.length() - 1)));
		}

		name = "";
		// Counts only explicit names, so the sort below runs only when at least two were appended
		// before any "all".
		int nameSize = 0;
		for (Iterator<String> it = _relation.getReferencedClassNames(ctx,
				IPLMDictionaryAccessUtil.IPLMDictionaryClause.TO).iterator(); it
				.hasNext();) {
			String n = it.next();
			if (n.equals("all")) {
				name = "BusinessType;";
				break;
			} else {
				name += n + ";";
				nameSize++;
			}
		}
		if (!name.isEmpty()) {
			String onExport = name.substring(0, name.length() - 1);
			// On doit trier si plusieurs
			if (nameSize > 1) {
				// Only the to clause is sorted, in natural, case-sensitive String order, so "Z;A"
				// is written as "A;Z".
				String[] split = onExport.split(";");
				List<String> lst = new ArrayList<String>(Arrays.asList(split));
				Collections.sort(lst);
				onExport = "";
				for (String elem : lst) {
					onExport += elem + ";";
				}
				onExport = onExport.substring(0, onExport.length() - 1);
			}
			pp.writeLn(subClause("to", onExport));
		}

		name = "";
		for (Iterator<String> it = _relation.getReferencedRelationClassNames(
				ctx, IPLMDictionaryAccessUtil.IPLMDictionaryClause.FROMREL)
				.iterator(); it.hasNext();) {
			String nameRel = it.next();
			// Each referenced relation is looked up in the core dictionary. One it does not know
			// gets no prefix; one with OptionalRelationPrefix gets "Relation.".
			IPLMDictionaryCoreRelationClassItf rcore = dico.getRelationClass(
					ctx, nameRel);
			String prefix = "";
			if (rcore != null) {
				String header = "";
				if (rcore.getPropertyValue(ctx, "OptionalRelationPrefix") != null) {
					header = "Relation.";
				}
				prefix = header;
			}

			// The lookup above runs before the "all" test. "all" resets the list to "RelationType"
			// and ends the loop. Unlike the to clause, fromrel keeps the order returned.
			if (nameRel.equals("all")) {
				name = "RelationType;";
				break;
			} else
				name += prefix + nameRel + ";";
		}
		if (!name.isEmpty()) {
			pp.writeLn(subClause("fromrel", name.substring(0, name.length() - 1)));
		}

		name = "";
		for (Iterator<String> it = _relation.getReferencedRelationClassNames(
				ctx, IPLMDictionaryAccessUtil.IPLMDictionaryClause.TOREL)
				.iterator(); it.hasNext();) {
			// torel follows the same prefix, "all" and ordering rules as fromrel.
			String nameRel = it.next();
			IPLMDictionaryCoreRelationClassItf rcore = dico.getRelationClass(
					ctx, nameRel);
			String prefix = "";
			if (rcore != null) {
				String header = "";
				if (rcore.getPropertyValue(ctx, "OptionalRelationPrefix") != null) {
					header = "Relation.";
				}
				prefix = header;
			}

			if (nameRel.equals("all")) {
				name = "RelationType;";
				break;
			} else
				name += prefix + nameRel + ";";
		}
		if (!name.isEmpty()) {
			pp.writeLn(subClause("torel", name.substring(0, name.length() - 1)));
		}
	}

	/**
	 * Names are inserted as given, with no XML escaping here.
	 */
	private String subClause(String inClause, String names) {
		return "<SubClause Name=\"" + inClause + "\" TargetName=\"" + names
				+ "\"/>";
	}

	private void dumpSimple(Context ctx, IPLMDictionaryPrettyPrinter pp)
			throws MatrixException, IOException {
		List<IPLMDictionaryAttributeSerializableItf> attrs = _relation
				.getAttributes(ctx, false);
		for (Iterator<IPLMDictionaryAttributeSerializableItf> it = attrs
				.iterator(); it.hasNext();) {
			IPLMDictionaryAttributeSerializer attrSerializer = new IPLMDictionaryAttributeSerializer(
					(IPLMDictionaryAttributeSerializableItf) it.next());
			// Attributes that their serializer reports as basic are not written.
			if (!attrSerializer.isBasicAttribute()) {
				attrSerializer
						.setOnBuildDefinitionStream(_onBuildDefinitionStream);
				attrSerializer.setOwner(this);
				if (_custo) attrSerializer.setCusto(true);
				attrSerializer.dumpAsXML(ctx, pp);
			}
		}
	}

	@Override
	public String getNature() {
		// Same "Relation" category used for this relation's translation entry in dumpAsXML.
		return "Relation";
	}

	@Override
	public String getName() {
		return _relation.getName();
	}
}
