/*
 * Turns one unique-key dictionary entry into MQL command text and, alongside, fills a corrective
 * JSON object holding the normalized values. Each generator appends to the caller's StringBuilder
 * and reads the entry through the inherited _name, _nature and _jsonObject fields. Adding creates
 * a global key, registers a "uniquekey_" property on the mapping program and adds the key to its
 * package. Deleting undoes those two registrations and disables the key. Comparing wraps its edits
 * between a disable and an enable of the key.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class IPLMDictionaryJsonUniqueKey extends IPLMDictionaryJsonAggregator {

	public IPLMDictionaryJsonUniqueKey(IPLMDictionaryJson service, JsonObject jNewUniquenessKey) {
		super(service, jNewUniquenessKey);
	}

	@Override
	public Set<IPLMDictionaryJsonImpact> generateMqlForJsonAdd(JsonObjectBuilder jCorrectiveNew, StringBuilder cmd,
			JsonObject jSource) {
		String name = _name;

		cmd.append("escape add uniquekey \"").append(escapeMQL(name)).append("\"");
		// Creating a key always counts as a schema change, so this set never comes back empty.
		final EnumSet<IPLMDictionaryJsonImpact> mayImpact = EnumSet.of(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);

		// The anchored pattern admits only the exact word UniqueKey, and the checked value is
		// echoed into the corrective output.
		String sNature = assertMatches("^UniqueKey$", _nature,
				"<<generateMqlForJsonAdd>> >>ERROR<< \"Nature\" field must be filled with \"UniqueKey\".");
		jCorrectiveNew.add("Nature", sNature);

		String sUniqueKeyType = getJsonString("Type", null, _jsonObject);
		String sUniqueKeyRel = getJsonString("Relationship", null, _jsonObject);
		// At least one target is required. When both Type and Relationship are given, both clauses
		// are appended to the same command.
		if ((sUniqueKeyType == null || sUniqueKeyType.isEmpty())
				&& (sUniqueKeyRel == null || sUniqueKeyRel.isEmpty()))
			throw _dictionaryJson
					.badRequest("<<generateMqlForJsonAdd>> >>ERROR<< UniqueKey must constrain a Type or a Relationship");

		if (sUniqueKeyType != null && !sUniqueKeyType.isEmpty()) {
			cmd.append(" type ").append("\"").append(escapeMQL(sUniqueKeyType)).append("\"");
			jCorrectiveNew.add("Type", sUniqueKeyType);
		}

		if (sUniqueKeyRel != null && !sUniqueKeyRel.isEmpty()) {
			cmd.append(" relationship ").append("\"").append(escapeMQL(sUniqueKeyRel)).append("\"");
			jCorrectiveNew.add("Relationship", sUniqueKeyRel);
		}

		String sUniqueKeyInterface = getJsonString("Interface", null, _jsonObject);
		if (sUniqueKeyInterface != null && !sUniqueKeyInterface.isEmpty()) {
			cmd.append(" interface ").append("\"").append(escapeMQL(sUniqueKeyInterface)).append("\"");
			jCorrectiveNew.add("Interface", sUniqueKeyInterface);
		}

		final String sDescription = getJsonString("Description", null, _jsonObject);
		if (sDescription != null && !sDescription.isEmpty()) {
			cmd.append(" description \"").append(escapeMQL(sDescription)).append("\"");
			jCorrectiveNew.add("Description", sDescription);
		}

		// When importing outside PROD, any status other than "PROD", including a missing one, is
		// replaced by the import origin and written as a property. In every other case no property
		// is written, but a non-empty given status is still copied to the corrective JSON.
		if (dmsStatusEnabled()) {
			String sDMSStatus = getJsonString("DMSStatus", null, _jsonObject);
			if (_dictionaryJson.isImporting() && !_dictionaryJson.onPROD()) {
				if (sDMSStatus == null || !sDMSStatus.equals("PROD")) {
					sDMSStatus = _dictionaryJson.getImportOrigin();
				}
				cmd.append(" property DMSStatus value \"")
						.append(escapeMQL(sDMSStatus)).append("\"");
			}
			if (sDMSStatus != null && !sDMSStatus.isEmpty()) {
				jCorrectiveNew.add("DMSStatus", sDMSStatus);
			}
		}

		// The key is made global whatever the input says.
		jCorrectiveNew.add("Global", "Yes");
		cmd.append(" global");

		final JsonArray uniqueKeyAttributes = _jsonObject.getJsonArray("Attributes");
		if (uniqueKeyAttributes != null) {
			int attCount = uniqueKeyAttributes.size();
			// More than 1000 entries is rejected. An empty array leaves out the field clause and
			// the corrective "Attributes" entry.
			if (attCount > 1000) {
				throw _dictionaryJson
						.badRequest("<<generateMqlForJsonAdd>> >>ERROR<< UniquenessKey: Max number (1000) of attributes (columns) exceeded.");
			} else if (attCount > 0) {
				final JsonArrayBuilder attributesNew = jsonFactory().createArrayBuilder();
				cmd.append(" field");
				// Each entry is "attributeName" or "attributeName:size"
				uniqueKeyAttributes.forEach(o -> {
					// The split limit of 2 cuts only at the first colon, so "Title:10" gives name
					// "Title" and size "10".
					String info[] = ((JsonString) o).getString().split(":", 2);

					String attributeName = info[0].trim();
					// Corrective attributes keep only the name; any size is dropped.
					attributesNew.add(attributeName);
					switch (info.length) {
					case 1: {
						// Only the form without a size checks isBasic. A basic name with a size is
						// still wrapped as attribute[...].
						if (IPLMDictionaryJson.isBasic(attributeName))
							cmd.append(" ").append(attributeName);
						else
							cmd.append(" attribute[").append(escapeMQL(attributeName)).append("] ");
						break;
					}
					case 2: {
						String attributeSize = info[1].trim();
						// Integer.decode accepts decimal, 0x hex and leading-zero octal. A
						// non-numeric size throws NumberFormatException.
						int size = Integer.decode(attributeSize);
						// A size of zero means no size clause. For example, "Title:0" gives "
						// attribute[Title] ", while "Title:0x20" appends the original text, giving
						// "size 0x20", not the decoded 32.
						if (size == 0)
							cmd.append(" attribute[").append(escapeMQL(attributeName)).append("] ");
						else
							cmd.append(" attribute[").append(escapeMQL(attributeName)).append("] size ").append(attributeSize);
						break;
					}
					}
				});
				jCorrectiveNew.add("Attributes", attributesNew);
			}
		}

		cmd.append(";").append(_newline);

		// No enable command is emitted here; the corrective state records the key as ToEnable
		// instead.
		jCorrectiveNew.add("UniqueKeyState", "ToEnable");

		final String internalName = removeBlankFromString(name, true);
		cmd.append("escape modify program \"eServiceSchemaVariableMapping.tcl\" add property");
		cmd.append(" \"uniquekey_").append(escapeMQL(internalName)).append("\" to uniquekey \"")
				.append(escapeMQL(name)).append("\";").append(_newline);

		// Package must be present: getJsonString yields null for a missing key, so the chained
		// getString would throw.
		final String sPackage = _jsonObject.getJsonString("Package").getString();
		cmd.append("escape modify package \"").append(escapeMQL(sPackage)).append("\" add member uniquekey \"")
				.append(escapeMQL(name)).append("\";").append(_newline);

		return mayImpact;
	}

	@Override
	public boolean generateMqlForJsonDelete(JsonObjectBuilder jCorrectiveNew, StringBuilder cmd, JsonObject jSource) {
		String name = _name;

		String sNatureOld2 = _nature;
		// A plain equality check rather than the pattern used in add and compare, with the same
		// rejection message.
		if (!sNatureOld2.equals("UniqueKey"))
			throw _dictionaryJson
					.badRequest("<<generateMqlForJsonDelete>> >>ERROR<< \"Nature\" field must be filled with \"UniqueKey\".");

		final String internalName = removeBlankFromString(name, true);
		// The property and package steps mirror those in add. The key is then disabled rather than
		// deleted, and the corrective state marks it ToRemove.
		cmd.append("escape modify program \"eServiceSchemaVariableMapping.tcl\" remove property \"uniquekey_");
		cmd.append(escapeMQL(internalName)).append("\" to uniquekey \"").append(escapeMQL(name)).append("\";")
				.append(_newline);

		// JsonObject.getString throws NullPointerException when Package is absent.
		final String sPackage = _jsonObject.getString("Package");
		cmd.append("escape modify package \"").append(escapeMQL(sPackage)).append("\" remove member uniquekey \"")
				.append(escapeMQL(name)).append("\";").append(_newline);

		cmd.append("escape disable uniquekey \"").append(escapeMQL(name)).append("\";").append(_newline);

		jCorrectiveNew.add("UniqueKeyState", "ToRemove");

		return true;
	}

	@Override
	public Set<IPLMDictionaryJsonImpact> generateMqlForJsonCompare(JsonObjectBuilder jCorrectiveNew, StringBuilder cmd,
			JsonObject jOld, JsonObject jNew) throws IPLMDictionaryJsonException {
		// Starts empty, and each clause that is written below adds the schema impact.
		final EnumSet<IPLMDictionaryJsonImpact> mayImpact = EnumSet.noneOf(IPLMDictionaryJsonImpact.class);

		String name = _name;

		// NOT SUPPORTED: property, name, relationship, type, default

		cmd.append("escape disable uniquekey \"")
				.append(escapeMQL(name)).append("\";").append(_newline);
		cmd.append("escape modify uniquekey \"").append(escapeMQL(name))
				.append("\"");

		String sNatureOld2 = assertMatches("^UniqueKey$", _nature,
				"<<generateMqlForJsonCompare>> >>ERROR<< \"Nature\" field must be filled with \"UniqueKey\".");
		jCorrectiveNew.add("Nature", sNatureOld2);

		String sDescriptionOld = getJsonString("Description", "", jOld);
		String sDescriptionNew = getJsonString("Description", "", _jsonObject);
		// Written whenever either side is non-empty, even when both are equal. With old "A" and
		// new empty, description "" is written.
		if (!sDescriptionNew.isEmpty() || !sDescriptionOld.isEmpty()) {
			logger.trace("Interface {} - Define description {} --> {}", _name, sDescriptionOld, sDescriptionNew);
			cmd.append(" description \"").append(escapeMQL(sDescriptionNew)).append("\"");
			mayImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
			jCorrectiveNew.add("Description", sDescriptionNew);
		}

		if (dmsStatusEnabled()) {
			String sDMSStatusOld = getJsonString("DMSStatus", null, jOld);
			// A missing new status counts as "PROD". So when importing outside PROD, an old "DEV"
			// with no new value is promoted to PROD. Otherwise only the old status is carried into
			// the corrective JSON.
			String sDMSStatusNew = getJsonString("DMSStatus", "PROD", _jsonObject);
			if (_dictionaryJson.isImporting() && !_dictionaryJson.onPROD() && !Objects.equals(sDMSStatusOld, "PROD") && Objects.equals(sDMSStatusNew, "PROD")) {
				cmd.append(" property DMSStatus value \"PROD\"");
				mayImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
				jCorrectiveNew.add("DMSStatus", "PROD");
			} else if (sDMSStatusOld != null) {
				jCorrectiveNew.add("DMSStatus", sDMSStatusOld);
			}
		}

		final JsonArray aAttributesNew = _jsonObject.getJsonArray("Attributes");
		final JsonArray aAttributesOld = jOld.getJsonArray("Attributes");

		// Only names are compared, so "Title:10" against "Title:20" counts as no change and emits
		// no field clause.
		final List<String> lAttributesNew = aAttributesNew == null ? new ArrayList<String>()
				: aAttributesNew.stream().map(JsonString.class::cast).map(JsonString::getString)
				.map(s -> s.split(":", 2)[0].trim()).collect(Collectors.toList());
		final List<String> lAttributesOld = aAttributesOld == null ? new ArrayList<String>()
				: aAttributesOld.stream().map(JsonString.class::cast).map(JsonString::getString)
				.map(s -> s.split(":", 2)[0].trim()).collect(Collectors.toList());

		// Names present only in the old list are removed; names present only in the new list are
		// added.
		final List<String> lAttributesRemove = new ArrayList<>(lAttributesOld);
		lAttributesRemove.removeAll(lAttributesNew);

		final List<String> lAttributesNew2 = new ArrayList<>(lAttributesNew);
		lAttributesNew2.removeAll(lAttributesOld);

		if (!lAttributesRemove.isEmpty()) {
			mayImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
			cmd.append(" remove field");
			for (String attribute : lAttributesRemove) {
				if (IPLMDictionaryJson.isBasic(attribute))
					cmd.append(" ").append(attribute);
				else
					cmd.append(" attribute[").append(escapeMQL(attribute)).append("]");
			}
		}
		if (!lAttributesNew2.isEmpty()) {
			mayImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
			// When fields were also removed, the open modify is closed and the additions go into a
			// second modify command. Added fields never carry a size clause.
			if (!lAttributesRemove.isEmpty()) {
				cmd.append(";").append(_newline);
				cmd.append("escape modify uniquekey \"")
						.append(escapeMQL(name)).append("\" add field");
			} else {
				cmd.append(" add field");
			}
			for (String attribute : lAttributesNew2) {
				if (IPLMDictionaryJson.isBasic(attribute))
					cmd.append(" ").append(attribute);
				else
					cmd.append(" attribute[").append(escapeMQL(attribute)).append("]");
			}
		}

		// Unlike add, the corrective attributes keep the new entries verbatim, sizes included.
		if (aAttributesNew != null)
			jCorrectiveNew.add("Attributes", aAttributesNew);
		// Closes whichever modify command is open at this point.
		cmd.append(";").append(_newline);
		cmd.append("escape enable uniquekey \"").append(escapeMQL(name))
				.append("\";").append(_newline);

		return mayImpact;
	}

	@Override
	public void generateMqlForJsonModify(JsonObjectBuilder jCorrectiveNew, StringBuilder cmd, JsonObject jOld,
			JsonObject jNew, boolean bCastImpact) {
	}
}
