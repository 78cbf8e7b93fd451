/*
 * Turns JSON definitions of dictionary relationships into MQL statements and, in parallel, into
 * normalized JSON entries whose flags are written as "Yes"/"No" strings. Each method reads this
 * relationship's `_jsonObject` together with other definitions passed in by the caller. It appends
 * semicolon-terminated statements to the shared `mql` buffer and fills the caller's
 * `JsonObjectBuilder`. Adding creates the relationship, then a variable-mapping property and its
 * package membership; deleting undoes these and removes the relationship last. Comparing and
 * modifying each emit one "modify relationship" statement, and the add and compare paths return
 * the impacts the caller must handle.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Aggregator for definitions whose `_nature` is "Relationship"; `_jsonObject`, `_nature`, `_name`
 * and `_dictionaryJson` are inherited and carry the definition and its owning dictionary.
 */
public class IPLMDictionaryJsonRelationship extends IPLMDictionaryJsonAggregator {

	/**
	 * Holds no state of its own; the owning dictionary and the definition go straight to the
	 * aggregator base.
	 */
	public IPLMDictionaryJsonRelationship(IPLMDictionaryJson iPLMDictionaryJson, JsonObject jsonObject) {
		super(iPLMDictionaryJson, jsonObject);
	}

	/**
	 * Builds a single "add relationship" statement clause by clause, then two follow-up
	 * statements. The returned set always contains `DATABASE_SCHEMA`. "Name", "Parent" and
	 * "Package" are read without defaults, so a definition lacking them fails with an exception
	 * instead of producing MQL.
	 */
	@Override
	public Set<IPLMDictionaryJsonImpact> generateMqlForJsonAdd(JsonObjectBuilder j_relsBuilder, StringBuilder mql,
			JsonObject j_agg) {
		String name = _jsonObject.getString("Name");
		mql.append("escape add relationship \"" + escapeMQL(name) + "\"");
		Set<IPLMDictionaryJsonImpact> impacts = EnumSet.of(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);

		// The nature must be exactly "Relationship"; the regex is anchored at both ends, so values
		// such as "Relationships" do not match. The message is the one used on mismatch.
		j_relsBuilder.add("Nature", assertMatches("^Relationship$", _nature,
                "<<generateMqlForJsonAdd>> >>ERROR<< \"Nature\" field must be filled with \"Relationship\"."));

		String parent = _jsonObject.getJsonString("Parent").getString();
		mql.append(" derived \"" + escapeMQL(parent) + "\"");
		j_relsBuilder.add("Parent", parent);
		// A missing "Abstract" key counts as false, so the statement always carries an explicit
		// abstract clause.
		if (getJsonBoolean("Abstract", Boolean.FALSE, _jsonObject)) {
			mql.append(" abstract true");
			j_relsBuilder.add("Abstract", "Yes");
		} else {
			mql.append(" abstract false");
			j_relsBuilder.add("Abstract", "No");
		}

		String desc = getJsonString("Description", null, _jsonObject);
		if (desc != null && !desc.isEmpty()) {
			mql.append(" description \"" + escapeMQL(desc) + "\"");
			j_relsBuilder.add("Description", desc);
		}

		// The DMSStatus property is written to MQL only while importing outside PROD. For example,
		// an existing status "DEV" with import origin "QA" is written as "QA", while an existing
		// "PROD" is kept. Outside an import, any status found is only copied to the builder.
		if (dmsStatusEnabled() ) {
			String dmsStatus = getJsonString("DMSStatus", null, _jsonObject);
			if (_dictionaryJson.isImporting()) {
				if (!_dictionaryJson.onPROD()) {
					if (dmsStatus == null || !dmsStatus.equals("PROD")) { // If PROD status is already written, it is not modified
						dmsStatus = _dictionaryJson.getImportOrigin();
					}
					mql.append(" property DMSStatus value \"" + escapeMQL(dmsStatus) + "\"");
				}
			}
			if (dmsStatus != null && !dmsStatus.isEmpty()) {
				j_relsBuilder.add("DMSStatus", dmsStatus);
			}
		}

		// Spin Specs compliant settings
		mql.append(" property CustomerExposition value Programmer property Specializable value Yes");
		j_relsBuilder.add("CustomerExposition", "Programmer");
		j_relsBuilder.add("Specializable", "Yes");
		j_relsBuilder.add("Specialization", "Yes");
		
		// Both flags default to false, so the builder always receives an explicit "Yes" or "No"
		// for them.
		Boolean customerExtensible = getJsonBoolean("CustomerExtensible", Boolean.FALSE, _jsonObject);
		Boolean deploymentExtensible = getJsonBoolean("DeploymentExtensible", Boolean.FALSE, _jsonObject);
		String firstOOTB = getJsonString("FirstOOTB", null, _jsonObject);

		j_relsBuilder.add("CustomerExtensible", customerExtensible ? "Yes" : "No");
		j_relsBuilder.add("DeploymentExtensible", deploymentExtensible ? "Yes" : "No");
		if (firstOOTB != null) {
			j_relsBuilder.add("FirstOOTB", firstOOTB);
		}
		
		// -1 marks an absent value; only non-negative sign-offs are recorded, and never during an
		// import.
		long populationSignOff = getJsonLong("PopulationSignOff", -1L, _jsonObject);
		if (populationSignOff >= 0 && !_dictionaryJson.isImporting()) {
			j_relsBuilder.add("PopulationSignOff", populationSignOff);
		}

		// The icon name is resolved across `j_agg` and the definition, and a trailing ".png" is
		// stripped, e.g. "Link.png" becomes "Link". The size variants come from `j_agg` only.
		String iconName = getJsonString("IconName", "", j_agg, _jsonObject).replaceAll(".png$", "");
		String iconSmall = getJsonString("IconSmall", null, j_agg);
		String iconNormal = getJsonString("IconNormal", null, j_agg);
		String iconLarge = getJsonString("IconLarge", null, j_agg);
		// The size variants are recorded only when a base icon name exists; they never reach the
		// MQL.
		if (iconName != null && !iconName.isEmpty()) {
			mql.append(" property \"IPML.IconName\" value \"" + escapeMQL(iconName) + "\"");
			j_relsBuilder.add("IconName", iconName);
			if (iconSmall != null && !iconSmall.isEmpty()) {
				j_relsBuilder.add("IconSmall", iconSmall);
			}
			if (iconNormal != null && !iconNormal.isEmpty()) {
				j_relsBuilder.add("IconNormal", iconNormal);
			}
			if (iconLarge != null && !iconLarge.isEmpty()) {
				j_relsBuilder.add("IconLarge", iconLarge);
			}
		}
		String iconName3D = getJsonString("3DIconName", null, _jsonObject);
		if (iconName3D != null && !iconName3D.isEmpty()) {
			mql.append(" property \"IPML.3DIconName\" value \"" + escapeMQL(iconName3D) + "\"");
			j_relsBuilder.add("3DIconName", iconName3D);
		}
	
		// With a null default, an absent "Searchable" key emits neither a property nor a builder
		// entry.
		Boolean searchable = getJsonBoolean("Searchable", null, _jsonObject);
		if (searchable != null) {
			j_relsBuilder.add("Searchable", searchable ? "Yes" : "No");
			if (searchable) {
				mql.append(" property \"IPML.Searchable\" value " + "Yes");
				j_relsBuilder.add("Searchable", "Yes");
			} else {
				mql.append(" property \"IPML.Searchable\" value " + "No");
				j_relsBuilder.add("Searchable", "No");
			}
		}
		// Closes the add statement; every clause appended above belongs to it.
		mql.append(";" + _newline);

		// The mapping property name is "relationship_" followed by the escaped name with blanks
		// removed, because a property name cannot carry the blanks the quoted relationship name
		// may contain.
		String bankFreeName = removeBlankFromString(escapeMQL(name), true);
		// add variable mapping
		mql.append("escape modify program \"eServiceSchemaVariableMapping.tcl\" add property");
		mql.append(" relationship_" + bankFreeName + " to relationship");
		mql.append(" \"" + escapeMQL(name) + "\";" + _newline);

		// Add the relationship to its package
		String packageName = _jsonObject.getJsonString("Package").getString();
		mql.append("escape modify package \"" + escapeMQL(packageName) + "\" add member relationship \""
				+ escapeMQL(name) + "\";" + _newline);

		return impacts;
	}

	/**
	 * Removes the relationship's attributes, then its mapping and package membership, and deletes
	 * the relationship only at the end, once nothing still names it. The method always returns
	 * false. A wrong nature throws the exception built by `badRequest`.
	 */
	@Override
	public boolean generateMqlForJsonDelete(JsonObjectBuilder fdel, StringBuilder mql, JsonObject j_agg) {
		 String name = _name;

		// 1/ Remove all local attributes and their meta-data
		if (!_nature.equals("Relationship"))
			throw _dictionaryJson.badRequest("<<generateMqlForJsonDelete>> >>ERROR<< \"Nature\" field must be filled with \"Relationship\".");

		// "Attributes" maps attribute names to objects that must each carry a "Local" string. For
		// every entry whose "Local" is anything other than "Yes", the attribute is detached from
		// the relationship and then deleted.
		JsonObject j_attributes = j_agg.getJsonObject("Attributes");
		if (j_attributes != null) {
			for (String attributeName : j_attributes.keySet()) {
				boolean local = !j_attributes.getJsonObject(attributeName).getString("Local").equals("Yes");

				if (local) {
					mql.append("escape modify relationship \"" + escapeMQL(name) + "\" remove attribute \""
							+ escapeMQL(attributeName) + "\";" + _newline);
					mql.append("escape delete attribute \"" + escapeMQL(attributeName) + "\";" + _newline);
				}
			}
		}

		// delete variable mapping
		String bankFreeName = removeBlankFromString(name, true);
		mql.append("escape modify program \"eServiceSchemaVariableMapping.tcl\" remove property "
				+ "relationship_" + bankFreeName + " to relationship" + " \"" + escapeMQL(name) + "\";" + _newline);

		// Remove the relationship from its package
		String packageName = _jsonObject.getString("Package");
		mql.append("escape modify package \"" + escapeMQL(packageName) + "\" remove member relationship \""
				+ escapeMQL(name) + "\";" + _newline);

		// 2/ Delete self
		mql.append("escape delete relationship \"" + escapeMQL(name) + "\";" + _newline);

		return false;

	}

	/**
	 * Compares `j_rel` with this definition and appends a clause for each compared field that
	 * differs. The MQL and the builder take the definition's value on a difference and the `j_rel`
	 * value otherwise. Each emitted clause adds `DATABASE_SCHEMA` to the returned set. When
	 * nothing differs, the statement is just the bare "modify relationship" line.
	 */
	@Override
	public Set<IPLMDictionaryJsonImpact> generateMqlForJsonCompare(JsonObjectBuilder j_relsBuilder, StringBuilder mql,
			JsonObject j_rel, JsonObject j_agg) {
		Set<IPLMDictionaryJsonImpact> impacts = EnumSet.noneOf(IPLMDictionaryJsonImpact.class);
		String name = _jsonObject.getJsonString("Name").getString();

		mql.append("escape modify relationship \"" + escapeMQL(name) + "\"");

		j_relsBuilder.add("Nature", assertMatches("^Relationship$", _nature,
                "<<generateMqlForJsonCompare>> >>ERROR<< \"Nature\" field must be filled with \"Relationship\"."));

		// Parent is copied from `j_rel` into the builder only; no parent clause is ever emitted
		// here.
		j_relsBuilder.add("Parent", getJsonString("Parent", null, j_rel));
		// Example: `j_rel` has Abstract false and the definition has true, so " abstract true" is
		// appended and the builder records "Yes".
		boolean isNewAbstract = getJsonBoolean("Abstract", Boolean.FALSE, j_rel);
		boolean abstractModify = isNewAbstract != getJsonBoolean("Abstract", Boolean.FALSE, _jsonObject);
		if (abstractModify) {
			logger.trace("Relationship {} - Modify Abstract  {} --> {}", _name, isNewAbstract,getJsonBoolean("Abstract", Boolean.FALSE, _jsonObject));
			mql.append(" abstract " + (getJsonBoolean("Abstract", Boolean.FALSE, _jsonObject) ? "true" : "false"));
			j_relsBuilder.add("Abstract",  getJsonBoolean("Abstract", Boolean.FALSE, _jsonObject)? "Yes" : "No");
			impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
		}
		else {
			j_relsBuilder.add("Abstract",  isNewAbstract ? "Yes" : "No");
		}
	
		// Both sides default to an empty string, so a description that is missing on both sides
		// counts as unchanged.
		String newDesc = getJsonString("Description", "", j_rel);
		String oldDesc = getJsonString("Description", "", _jsonObject);
		boolean descModify;
		descModify = !Objects.equals(newDesc,oldDesc);
		if (descModify) {
			logger.trace("Relationship {} - Define description {} --> {}", _name, newDesc, oldDesc);
			mql.append(" description \"" + escapeMQL(oldDesc) + "\"");
			impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
			j_relsBuilder.add("Description",  oldDesc);
		}
		else if (!(newDesc.isEmpty())) {
			j_relsBuilder.add("Description", newDesc);
		}
		if (dmsStatusEnabled()) {
			String newDmsStatus = getJsonString("DMSStatus", null, j_rel);
			String oldDmsStatus = getJsonString("DMSStatus", "PROD", _jsonObject);
			// In PROD the DMS status cannot be modified
			boolean dmsStatusModify = _dictionaryJson.isImporting() && !_dictionaryJson.onPROD()
					&& !Objects.equals(newDmsStatus,"PROD") && Objects.equals(oldDmsStatus,"PROD");
			if (dmsStatusModify) {
				mql.append(" property DMSStatus value \"PROD\"");
				impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
				j_relsBuilder.add("DMSStatus", "PROD");
			} else if (newDmsStatus != null) {
				j_relsBuilder.add("DMSStatus", newDmsStatus);
			}
		}
		// Spinspec compliant settings
		Boolean specializable = getJsonBoolean("Specializable", null, j_rel);
		Boolean specialization = getJsonBoolean("Specialization", null, j_rel);
		
		j_relsBuilder.add("CustomerExposition", getJsonString("CustomerExposition", null, j_rel));
		j_relsBuilder.add("Specializable", specializable ? "Yes" : "No");
		j_relsBuilder.add("Specialization", specialization ? "Yes" : "No");

		
		long populationSignOff = getJsonLong("PopulationSignOff", -1L, _jsonObject);
		if (populationSignOff >= 0 && !_dictionaryJson.isImporting()) {
			j_relsBuilder.add("PopulationSignOff", populationSignOff);
		}
		// Directly adds properties from j_rel
		Boolean customerExtensible = getJsonBoolean("CustomerExtensible", null, j_rel);
		Boolean deploymentExtensible = getJsonBoolean("DeploymentExtensible", null, j_rel);
		String firstOOTB = getJsonString("FirstOOTB", null, j_rel);

		j_relsBuilder.add("CustomerExtensible", customerExtensible ? "Yes" : "No");
		j_relsBuilder.add("DeploymentExtensible", deploymentExtensible ? "Yes" : "No");
		j_relsBuilder.add("FirstOOTB", firstOOTB);
		
		// A change is emitted only when the resolved name is non-empty and differs from `j_rel`'s.
		// An empty value therefore never removes an existing icon property and leaves `j_rel`'s
		// name in the builder.
		String newIconName = getJsonString("IconName", "", j_agg, _jsonObject).replaceAll(".png$", "");
		String oldIconName = getJsonString("IconName", "", j_rel);
		boolean iconModified = !newIconName.equals(oldIconName) && !newIconName.isEmpty() ;
		if (iconModified) {
			logger.trace("Relationship {} - Modify IconName  {} --> {}", _name, oldIconName,newIconName);
			mql.append(" property \"IPML.IconName\" value \"" + escapeMQL(newIconName) + "\"");
			impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
			j_relsBuilder.add("IconName",  newIconName);
		}
		else if (!(oldIconName.isEmpty())) {
			j_relsBuilder.add("IconName",  oldIconName);
		}

		// Icon size variants are copied from `j_agg` without any comparison and never affect the
		// MQL.
		String iconSmall = getJsonString("IconSmall", null, j_agg);
		String iconNormal = getJsonString("IconNormal", null, j_agg);
		String iconLarge = getJsonString("IconLarge", null, j_agg);
		if (iconSmall != null && !iconSmall.isEmpty()) {
			j_relsBuilder.add("IconSmall", iconSmall);
		}
		if (iconNormal != null && !iconNormal.isEmpty()) {
			j_relsBuilder.add("IconNormal", iconNormal);
		}
		if (iconLarge != null && !iconLarge.isEmpty()) {
			j_relsBuilder.add("IconLarge", iconLarge);
		}

		// The 3D icon follows the same rule as the icon name, but it is read only from the
		// definition, not from `j_agg`.
		String new3DIconName = getJsonString("3DIconName", "", _jsonObject);
		String old3DIconName = getJsonString("3DIconName", "", j_rel);
		boolean Icon3DModified = !new3DIconName.equals(old3DIconName) && !new3DIconName.isEmpty();
		if (Icon3DModified) {
			logger.trace("Relationship {} - Modify 3DIconName  {} --> {}", _name, old3DIconName,new3DIconName);
			mql.append(" property \"IPML.3DIconName\" value \"" + escapeMQL(new3DIconName) + "\"");
			impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
			j_relsBuilder.add("3DIconName",  new3DIconName);
		}
		else if (!(old3DIconName.isEmpty())) {
			j_relsBuilder.add("3DIconName",  old3DIconName);
		}

		// Deprecating sets the IPML.Deprecated property and lowers CustomerExposition to
		// ProgrammerOnly. Undeprecating removes the property and restores Programmer, which keeps
		// the two properties consistent.
		boolean isNewDeprecated = getJsonBoolean("Deprecated", Boolean.FALSE, j_rel);
		boolean deprecatedModify = isNewDeprecated != getJsonBoolean("Deprecated", Boolean.FALSE, _jsonObject);
		if (deprecatedModify) {
			logger.trace("Relationship {} - Modify Deprecated  {} --> {}", _name, isNewDeprecated,getJsonBoolean("Deprecated", Boolean.FALSE, _jsonObject));
			if (getJsonBoolean("Deprecated", Boolean.FALSE, _jsonObject)) {
				mql.append(" property \"IPML.Deprecated\" value Yes"); 
				mql.append(" property CustomerExposition value ProgrammerOnly");
				j_relsBuilder.add("Deprecated", "Yes");

			} else {
				mql.append(" remove property \"IPML.Deprecated\"");
				mql.append(" property CustomerExposition value Programmer");

			}
			impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
		}
		else if (isNewDeprecated) {
			j_relsBuilder.add("Deprecated", "Yes");
		}

		// When the definition's Searchable becomes false, the property is removed rather than set
		// to "No", unlike in the add path.
		boolean isNewSearchable = getJsonBoolean("Searchable", Boolean.FALSE, j_rel);
		boolean searchableModify = isNewSearchable != getJsonBoolean("Searchable", Boolean.FALSE, _jsonObject);
		if (searchableModify) {
			logger.trace("Relationship {} - Modify Searchable  {} --> {}", _name, isNewSearchable,getJsonBoolean("Searchable", Boolean.FALSE, _jsonObject));
			if (getJsonBoolean("Searchable", Boolean.FALSE, _jsonObject)) {
				mql.append(" property \"IPML.Searchable\" value Yes"); 
				j_relsBuilder.add("Searchable", "Yes");

			} else {
				mql.append(" remove property \"IPML.Searchable\"");
			}
			impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
		}
		else if (isNewSearchable) {
			j_relsBuilder.add("Searchable", "Yes");
		}
		mql.append(";" + _newline);
		return impacts;
	}
	
	/**
	 * Emits one "modify relationship" statement. A clause is appended only when the matching key
	 * is present in `_jsonObject`, except the icon name, which is appended whenever it resolves to
	 * a non-empty value. The builder takes flags from `newDef` and other values resolved across
	 * `_jsonObject` and `newDef`. Nothing is returned, so any impact tracking is left to the
	 * caller.
	 */
	@Override
	public void generateMqlForJsonModify(JsonObjectBuilder j_relsBuilder, StringBuilder mql, JsonObject oldDef,
			JsonObject newDef, boolean innerTooltip) {

		String name = _name;
		mql.append("escape modify relationship \"" + escapeMQL(name) + "\"");

		// check mandatory fields
		String nature = _nature;
		if (!nature.equals("Relationship"))
			throw _dictionaryJson.badRequest("<<generateMqlForJsonModify>> >>ERROR<< \"Nature\" field must be filled with \"Relationship\".");
		j_relsBuilder.add("Nature", nature);
		
		// All four flags are unboxed in the ternaries below, so `newDef` must define them or the
		// method throws.
		Boolean specializable = getJsonBoolean("Specializable", null, newDef);
		Boolean specialization = getJsonBoolean("Specialization", null, newDef);
		Boolean customerExtensible = getJsonBoolean("CustomerExtensible", null, newDef);
		Boolean deploymentExtensible = getJsonBoolean("DeploymentExtensible", null, newDef);
		String CustomerExposition = getJsonString("CustomerExposition", null, newDef);
		String firstOOTB = getJsonString("FirstOOTB", null, newDef);
		String parent = getJsonString("Parent", null, newDef);

		j_relsBuilder.add("CustomerExposition", CustomerExposition);
		j_relsBuilder.add("Specializable", specializable ? "Yes" : "No");
		j_relsBuilder.add("Specialization", specialization ? "Yes" : "No");
		j_relsBuilder.add("CustomerExtensible", customerExtensible ? "Yes" : "No");
		j_relsBuilder.add("DeploymentExtensible", deploymentExtensible ? "Yes" : "No");
		j_relsBuilder.add("FirstOOTB", firstOOTB);
		j_relsBuilder.add("Parent", parent);

		// Activate abstract
		Boolean abstractval = getJsonBoolean("Abstract", Boolean.FALSE, _jsonObject, newDef);
		j_relsBuilder.add("Abstract", abstractval ? "Yes" : "No");
		if (_jsonObject.containsKey("Abstract")) {
			if (abstractval)
				mql.append(" abstract true");
			else
				mql.append(" abstract false");
		}
		
		// Change description
		String desc = getJsonString("Description", "", _jsonObject, newDef);
		if (desc != null && !desc.isEmpty()) {
			j_relsBuilder.add("Description", desc);
			if (_jsonObject.containsKey("Description")) {
				mql.append(" description \"" + escapeMQL(desc) + "\"");
			}
		}
		
		// Change dmsStatus
		String dmsStatus = getJsonString("DMSStatus", "", newDef);
		if (dmsStatusEnabled()) {
			if (dmsStatus != null && !dmsStatus.trim().isEmpty()) {
				j_relsBuilder.add("DMSStatus", dmsStatus);
			}
		}
		
		// The icon name is searched across the old definition, this definition and the new one,
		// with ".png" stripped. Example: "Link.png" yields the clause value "Link".
		String iconName = getJsonString("IconName", "", oldDef, _jsonObject, newDef).replaceAll(".png$", "");
		String iconSmall = getJsonString("IconSmall", null, oldDef, newDef);
		String iconNormal = getJsonString("IconNormal", null, oldDef, newDef);
		String iconLarge = getJsonString("IconLarge", null, oldDef, newDef);
		if (iconName != null && !iconName.isEmpty()) {
			mql.append(" property \"IPML.IconName\" value \"" + escapeMQL(iconName) + "\"");
			j_relsBuilder.add("IconName", iconName);
			if (iconSmall != null && !iconSmall.isEmpty()) {
				j_relsBuilder.add("IconSmall", iconSmall);
			}
			if (iconNormal != null && !iconNormal.isEmpty()) {
				j_relsBuilder.add("IconNormal", iconNormal);
			}
			if (iconLarge != null && !iconLarge.isEmpty()) {
				j_relsBuilder.add("IconLarge", iconLarge);
			}
		}
		// The builder receives the 3D icon whenever it resolves non-empty, but the property is
		// rewritten only when this definition supplies it.
		String iconName3D = getJsonString("3DIconName", "", _jsonObject, newDef);
		if (iconName3D != null && !iconName3D.isEmpty()) {
			j_relsBuilder.add("3DIconName", iconName3D);
			if (_jsonObject.containsKey("3DIconName")) {
				mql.append(" property \"IPML.3DIconName\" value \"" + escapeMQL(iconName3D) + "\"");
			}
		}

		// Deprecating also sets CustomerExposition to ProgrammerOnly, and undeprecating restores
		// Programmer, mirroring the compare path.
		Boolean deprecated = getJsonBoolean("Deprecated", Boolean.FALSE, _jsonObject, newDef);
		j_relsBuilder.add("Deprecated", deprecated ? "Yes" : "No");
		if (_jsonObject.containsKey("Deprecated")) {
			if (deprecated) {
				mql.append(" property \"IPML.Deprecated\" value \"Yes\"");
				mql.append(" property CustomerExposition value ProgrammerOnly");
			}
			else {
				mql.append(" remove property \"IPML.Deprecated\"");
				mql.append(" property CustomerExposition value Programmer");
			}
		}

		// Null when neither this definition nor `newDef` has "Searchable", in which case neither
		// output is touched.
		Boolean searchable = getJsonBoolean("Searchable", null, _jsonObject, newDef);
		if (searchable != null) {
			j_relsBuilder.add("Searchable", searchable ? "Yes" : "No");
			if (_jsonObject.containsKey("Searchable")) {
				if (searchable)
					mql.append(" property \"IPML.Searchable\" value Yes");
				else
					mql.append(" property \"IPML.Searchable\" value No");
			}
		}

		// Terminates the modify statement, including the case where no clause was appended.
		mql.append(";" + _newline);
	}

}
