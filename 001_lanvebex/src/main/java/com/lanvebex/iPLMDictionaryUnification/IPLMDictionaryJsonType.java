/*
 * Turns a dictionary entry whose nature is "Type" into MQL statements appended to a
 * caller-supplied StringBuilder, and echoes the resolved field values into a JsonObjectBuilder
 * response. Each of the four generators reads the entry's own object (_jsonObject) and, where
 * given, the previously stored object and project-level settings; the add and compare paths also
 * return the impacts their statements cause. Add emits a full "add type" statement plus a
 * schema-mapping property and package membership, and delete detaches non-local attributes before
 * removing the property, the membership and the type. Compare and modify each emit one "modify
 * type" statement whose clauses depend on detected differences or on which keys the incoming
 * object carries. Every statement ends with ";" and _newline, so the output of several calls can
 * be concatenated into one script.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Generator for the "Type" nature; the name, nature, incoming object, owning dictionary, newline
 * and logger it uses all come from IPLMDictionaryJsonAggregator.
 */
public class IPLMDictionaryJsonType extends IPLMDictionaryJsonAggregator {

    /**
     * Only hands the owning dictionary and the type's incoming JSON object to the aggregator base,
     * which keeps them for the generators below.
     */
    public IPLMDictionaryJsonType(IPLMDictionaryJson dictionaryJson, JsonObject jsonObject) {
        super(dictionaryJson, jsonObject);
    }

    @Override
    public Set<IPLMDictionaryJsonImpact> generateMqlForJsonAdd(JsonObjectBuilder jsonResponse, StringBuilder buffer,
            JsonObject project) throws IPLMDictionaryJsonException {

        // Keeps the plain, unescaped name; escaping is applied at each append, and the symbolic
        // name below is built from this unescaped value.
        String name = _name;

        // Command definition
        buffer.append("escape add type \"").append(escapeMQL(_name)).append("\"");
        // Creating a type always changes the schema, so the impact set starts with DATABASE_SCHEMA
        // and nothing else is ever added to it.
        Set<IPLMDictionaryJsonImpact> impactSet = EnumSet.of(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);

        // ----- Nature (Must be "Type") -----

        jsonResponse.add("Nature",
                assertMatches("^Type$", _nature, "<<generateMqlForJsonAdd>> >>ERROR<< \"Nature\" field must be filled with \"Type\"."));

        // ----- Parent -----

        String parent = _jsonObject.getJsonString("Parent").getString();
        buffer.append(" derived \"").append(escapeMQL(parent)).append("\"");
        jsonResponse.add("Parent", parent);

        // ----- Abstract -----

        if (getJsonBoolean("Abstract", Boolean.FALSE, _jsonObject)) {
            buffer.append(" abstract true");
            jsonResponse.add("Abstract", "Yes");
        } else {
            buffer.append(" abstract false");
            jsonResponse.add("Abstract", "No");
        }

        // ----- Description -----

        String description = getJsonString("Description", "", _jsonObject);
        // An empty or absent description writes no clause and leaves "Description" out of the
        // response.
        if (description != null && !description.isEmpty()) {
            buffer.append(" description \"").append(escapeMQL(description)).append("\"");
            jsonResponse.add("Description", description);
        }

        // ----- DMSStatus -----

        if (dmsStatusEnabled()) {
            String dmsStatus = getJsonString("DMSStatus", null, _jsonObject);
            // The property is written only while importing outside the PROD environment; any
            // incoming value other than "PROD" (including none) is replaced by the import origin,
            // while "PROD" is kept. When not importing, no property is written but a supplied
            // value is still echoed.
            if (_dictionaryJson.isImporting() && !_dictionaryJson.onPROD()) {
                if (dmsStatus == null || !dmsStatus.equals("PROD"))
                    dmsStatus = _dictionaryJson.getImportOrigin();
                buffer.append(" property DMSStatus value \"").append(escapeMQL(dmsStatus)).append("\"");
            }
            if (dmsStatus != null && !dmsStatus.isEmpty())
                jsonResponse.add("DMSStatus", dmsStatus);
        }

        // ----- CustomerExposition, Specializable -----

        buffer.append(" property CustomerExposition value Programmer");
        jsonResponse.add("CustomerExposition", "Programmer");

        buffer.append(" property Specializable value Yes");
        jsonResponse.add("Specializable", "Yes");
        // "Specialization" appears only in the response; no matching clause is written to the MQL.
        jsonResponse.add("Specialization", "Yes");

        // ----- CustomerExtensible, DeploymentExtensible -----

        Boolean customerExtensible = getJsonBoolean("CustomerExtensible", null, _jsonObject);
        Boolean deploymentExtensible = getJsonBoolean("DeploymentExtensible", null, _jsonObject);
        String firstOOTB = getJsonString("FirstOOTB", null, _jsonObject);
        jsonResponse.add("CustomerExtensible", (customerExtensible != null && customerExtensible.booleanValue()) ? "Yes" : "No");
        jsonResponse.add("DeploymentExtensible", (deploymentExtensible != null && deploymentExtensible.booleanValue()) ? "Yes" : "No");
        if (firstOOTB != null)
            jsonResponse.add("FirstOOTB", firstOOTB);

        // ----- PopulationSignOff -----

        long populationSignOff = getJsonLong("PopulationSignOff", -1, _jsonObject);

        if (populationSignOff >= 0 && !_dictionaryJson.isImporting())
            jsonResponse.add("PopulationSignOff", populationSignOff);

        // ----- CreateInstName -----

        String createInstName = getJsonString("CreateInstName", "", _jsonObject);
        if (createInstName != null && !createInstName.isEmpty()) {
            buffer.append(" property CreateInstName value \"").append(escapeMQL(createInstName)).append("\"");
            jsonResponse.add("CreateInstName", createInstName);
        }

        // ----- IconName, Icon3DName -----

        String iconName = getJsonString("IconName", "", project, _jsonObject).replaceAll(".png$", "");
        String iconSmall = getJsonString("IconSmall", null, project);
        String iconNormal = getJsonString("IconNormal", null, project);
        String iconLarge = getJsonString("IconLarge", null, project);
        // The size variants are reported only when an icon name exists, even if the project
        // defines them.
        if (iconName != null && !iconName.isEmpty()) {
            buffer.append(" property \"IPML.IconName\" value \"").append(escapeMQL(iconName)).append("\"");
            jsonResponse.add("IconName", iconName);
            if (iconSmall != null && !iconSmall.isEmpty())
                jsonResponse.add("IconSmall", iconSmall);
            if (iconNormal != null && !iconNormal.isEmpty())
                jsonResponse.add("IconNormal", iconNormal);
            if (iconLarge != null && !iconLarge.isEmpty())
                jsonResponse.add("IconLarge", iconLarge);
        }
        // The 3D icon name is taken from the type's own object only and is stored without any
        // extension stripping.
        String icon3DName = getJsonString("3DIconName", null, _jsonObject);
        if (icon3DName != null && !icon3DName.isEmpty()) {
            buffer.append(" property \"IPML.3DIconName\" value \"").append(escapeMQL(icon3DName)).append("\"");
            jsonResponse.add("3DIconName", icon3DName);
        }

        // ----- properties Searchable -----

        Boolean searchable = getJsonBoolean("Searchable", null, _jsonObject);
        // A missing "Searchable" key writes no property at all; true or false writes Yes or No.
        // The second add to the builder replaces the first with the same value.
        if (searchable != null) {
            jsonResponse.add("Searchable", (searchable.booleanValue()) ? "Yes" : "No");
            if (searchable) {
                buffer.append(" property \"IPML.Searchable\" value ").append("Yes");
                jsonResponse.add("Searchable", "Yes");
            } else {
                buffer.append(" property \"IPML.Searchable\" value ").append("No");
                jsonResponse.add("Searchable", "No");
            }
        }

        // ----- End -----

        buffer.append(";").append(_newline);

        // ----- add type_XXX property -----

        String symbolicName = removeBlankFromString(name, true);
        // Registers a type_<symbolic name> property on the eServiceSchemaVariableMapping.tcl
        // program, pointing at the new type.
        buffer.append("escape modify program \"eServiceSchemaVariableMapping.tcl\" add property");
        buffer.append(" type_").append(symbolicName).append(" to type ");
        buffer.append("\"").append(escapeMQL(name)).append("\";").append(_newline);

        // ----- Add in package -----

        String package_ = _jsonObject.getJsonString("Package").getString();
        buffer.append("escape modify package \"").append(escapeMQL(package_)).append("\" add member type \"").append(escapeMQL(name))
                .append("\";").append(_newline);

        return impactSet;
    }

    /**
     * Emits statements that tear down a type described by oldJson; badRequest must return an
     * unchecked throwable because this method declares no checked exception.
     */
    @Override
    public boolean generateMqlForJsonDelete(JsonObjectBuilder jsonResponse, StringBuilder buffer, JsonObject oldJson) {

        // The unescaped name is read once and escaped at each statement it appears in.
        String name = _name;

        // Nature is checked before anything is appended, so a rejected request leaves the buffer
        // untouched.
        if (!_nature.equals("Type"))
            throw _dictionaryJson
                    .badRequest("<<generateMqlForJsonDelete>> >>ERROR<< \"Nature\" field must be filled with \"Type\".");

        // ----- remove all attributes not flagged as "local" -----

        JsonObject attributeSet = oldJson.getJsonObject("Attributes");
        if (attributeSet != null) {
            for (String attribute : attributeSet.keySet()) {
                // Every attribute entry must carry a string "Local"; entries marked "Yes" are
                // skipped, and all others are detached from the type and then deleted as
                // attributes in their own right.
                boolean remoteAttribute = !attributeSet.getJsonObject(attribute).getString("Local").equals("Yes");
                if (!remoteAttribute)
                    continue;
                // Detaching comes before "delete attribute" so the attribute is no longer
                // referenced by the type when its own deletion runs.
                buffer.append("escape modify type \"").append(escapeMQL(name)).append("\" remove attribute \"")
                        .append(escapeMQL(attribute)).append("\";").append(_newline);
                buffer.append("escape delete attribute \"").append(escapeMQL(attribute)).append("\";").append(_newline);
            }
        }

        // ----- remove type_XXX property -----

        String symbolicName = removeBlankFromString(escapeMQL(name), true);
        buffer.append("escape modify program \"eServiceSchemaVariableMapping.tcl\" remove property type_");
        buffer.append(symbolicName).append(" to type \"").append(escapeMQL(name)).append("\";").append(_newline);

        // ----- Remove from package -----

        String package_ = _jsonObject.getString("Package");
        buffer.append("escape modify package \"").append(escapeMQL(package_)).append("\" remove member type \"")
                .append(escapeMQL(name)).append("\";").append(_newline);

        // ----- delete the type -----

        buffer.append("escape delete type \"").append(escapeMQL(name)).append("\";").append(_newline);

        // Always returns false in every path that completes.
        return false;
    }

    /**
     * Diffs the stored definition (oldJson) against the incoming one (_jsonObject) and emits one
     * "modify type" statement; the returned impact set is empty when nothing differed.
     */
    @Override
    public Set<IPLMDictionaryJsonImpact> generateMqlForJsonCompare(JsonObjectBuilder jsonResponse, StringBuilder buffer,
            JsonObject oldJson, JsonObject newJson) {

        // Command definition
        Set<IPLMDictionaryJsonImpact> returnedImpact = EnumSet.noneOf(IPLMDictionaryJsonImpact.class);
        String name = _name;

        // Opens the statement; each changed field appends a clause and the terminator is written
        // at the end even when no clause was added.
        buffer.append("escape modify type \"").append(escapeMQL(name)).append("\"");

        // ----- Nature (Must be "Type") -----

        jsonResponse.add("Nature",
                assertMatches("^Type$", _nature, "<<generateMqlForJsonCompare>> >>ERROR<< \"Nature\" field must be filled with \"Type\"."));

        // ----- Parent (Nothing to do here) -----

        jsonResponse.add("Parent", getJsonString("Parent", null, oldJson));

        // ----- Specializable -----

        Boolean specializable = getJsonBoolean("Specializable", null, oldJson);
        Boolean specialization = getJsonBoolean("Specialization", null, oldJson);
        Boolean customerExtensible = getJsonBoolean("CustomerExtensible", null, oldJson);
        Boolean deploymentExtensible = getJsonBoolean("DeploymentExtensible", null, oldJson);
        String customerExposition = getJsonString("CustomerExposition", null, oldJson);
        String firstOOTB = getJsonString("FirstOOTB", null, oldJson);
        jsonResponse.add("CustomerExposition", customerExposition);
        jsonResponse.add("Specializable", (specializable.booleanValue()) ? "Yes" : "No");
        jsonResponse.add("Specialization", (specialization.booleanValue()) ? "Yes" : "No");
        jsonResponse.add("CustomerExtensible", (customerExtensible.booleanValue()) ? "Yes" : "No");
        jsonResponse.add("DeploymentExtensible", (deploymentExtensible.booleanValue()) ? "Yes" : "No");
        jsonResponse.add("FirstOOTB", firstOOTB);

        // Unlike the fields around it, PopulationSignOff is read from the incoming object, with -1
        // meaning absent, and is reported only outside an import.
        long populationSignOff = getJsonLong("PopulationSignOff", -1, _jsonObject);

        if (populationSignOff >= 0 && !_dictionaryJson.isImporting())
            jsonResponse.add("PopulationSignOff", populationSignOff);

        // ----- Abstract -----

        boolean oldBool = getJsonBoolean("Abstract", Boolean.FALSE, oldJson);
        boolean newBool = getJsonBoolean("Abstract", Boolean.FALSE, _jsonObject);
        if (oldBool != newBool) {
            logger.trace("Type {} - Modify Abstract  {} --> {}", _name, oldBool, newBool);
            buffer.append(" abstract ").append((newBool) ? "true" : "false");
            jsonResponse.add("Abstract", (newBool) ? "Yes" : "No");
            returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else {
            jsonResponse.add("Abstract", (oldBool) ? "Yes" : "No");
        }

        // ----- Description -----

        String oldDescription = getJsonString("Description", "", oldJson);
        String newDescription = getJsonString("Description", "", _jsonObject);
        if (!Objects.equals(oldDescription, newDescription)) {
            logger.trace("Type {} - Define description {} --> {}", _name, oldDescription, newDescription);
            buffer.append(" description \"").append(escapeMQL(newDescription)).append("\"");
            returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResponse.add("Description", newDescription);
        } else {
            if (!oldDescription.isEmpty())
                jsonResponse.add("Description", oldDescription);
        }

        // ----- DMSStatus -----

        if (dmsStatusEnabled()) {
            String oldDmsStatus = getJsonString("DMSStatus", null, oldJson);
            // A missing incoming status counts as "PROD". While importing outside PROD, a stored
            // status other than PROD (or none) with an incoming PROD promotes the type, e.g.
            // stored "DEV" and no incoming key writes DMSStatus "PROD"; otherwise the stored value
            // is echoed.
            String newDmsStatus = getJsonString("DMSStatus", "PROD", _jsonObject);
            if (_dictionaryJson.isImporting() && !_dictionaryJson.onPROD() && !Objects.equals(oldDmsStatus, "PROD")
                    && Objects.equals(newDmsStatus, "PROD")) {
                buffer.append(" property DMSStatus value \"PROD\"");
                returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
                jsonResponse.add("DMSStatus", "PROD");
            } else {
                if (oldDmsStatus != null)
                    jsonResponse.add("DMSStatus", oldDmsStatus);
            }
        }

        // ----- CreateInstName -----

        String oldCreateInstName = getJsonString("CreateInstName", "", oldJson);
        String newCreateInstName = getJsonString("CreateInstName", "", _jsonObject);
        // Four cases: cleared removes the property and drops it from the response, newly set adds
        // it, both set but different overwrites it, and unchanged only echoes the stored value.
        if (newCreateInstName.isEmpty() && !oldCreateInstName.isEmpty()) {
            logger.trace("Type {} - Forget CreateInstName  {} --> {}", _name, oldCreateInstName, newCreateInstName);
            buffer.append(" remove property CreateInstName");
            returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else if (!newCreateInstName.isEmpty() && oldCreateInstName.isEmpty()) {
            logger.trace("Type {} - Define CreateInstName  {} --> {}", _name, oldCreateInstName, newCreateInstName);
            buffer.append(" add property CreateInstName value \"").append(escapeMQL(newCreateInstName)).append("\"");
            returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResponse.add("CreateInstName", newCreateInstName);
        } else if (!Objects.equals(newCreateInstName, oldCreateInstName)) {
            logger.trace("Type {} - Modify CreateInstName  {} --> {}", _name, oldCreateInstName, newCreateInstName);
            buffer.append(" property CreateInstName value \"").append(escapeMQL(newCreateInstName)).append("\"");
            returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResponse.add("CreateInstName", newCreateInstName);
        } else {
            if (!oldCreateInstName.isEmpty())
                jsonResponse.add("CreateInstName", oldCreateInstName);
        }

        // ----- IconName -----

        String iconName = getJsonString("IconName", "", newJson, _jsonObject).replaceAll(".png$", "");
        String oldIconName = getJsonString("IconName", "", oldJson);
        if (!iconName.equals(oldIconName) && !iconName.isEmpty()) {
            logger.trace("Type {} - Modify IconName  {} --> {}", _name, oldIconName, iconName);
            buffer.append(" property \"IPML.IconName\" value \"").append(escapeMQL(iconName)).append("\"");
            returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResponse.add("IconName", iconName);
        } else {
            if (!oldIconName.isEmpty())
                jsonResponse.add("IconName", oldIconName);
        }
        // Size variants come from newJson only and are reported whenever present, independently of
        // whether the icon name changed.
        String iconSmall = getJsonString("IconSmall", null, newJson);
        String iconNormal = getJsonString("IconNormal", null, newJson);
        String iconLarge = getJsonString("IconLarge", null, newJson);
        if (iconSmall != null && !iconSmall.isEmpty())
            jsonResponse.add("IconSmall", iconSmall);
        if (iconNormal != null && !iconNormal.isEmpty())
            jsonResponse.add("IconNormal", iconNormal);
        if (iconLarge != null && !iconLarge.isEmpty())
            jsonResponse.add("IconLarge", iconLarge);

        // ----- Icon3DName -----

        String icon3DName = getJsonString("3DIconName", "", _jsonObject);
        String oldIcon3dName = getJsonString("3DIconName", "", oldJson);
        if (!icon3DName.equals(oldIcon3dName) && !icon3DName.isEmpty()) {
            logger.trace("Type {} - Modify 3DIconName  {} --> {}", _name, oldIcon3dName, icon3DName);
            buffer.append(" property \"IPML.3DIconName\" value \"").append(escapeMQL(icon3DName)).append("\"");
            returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResponse.add("3DIconName", icon3DName);
        } else {
            if (!oldIcon3dName.isEmpty())
                jsonResponse.add("3DIconName", oldIcon3dName);
        }

        // ----- Deprecated -----

        boolean oldDeprecated = getJsonBoolean("Deprecated", Boolean.FALSE, oldJson);
        boolean newDeprecated = getJsonBoolean("Deprecated", Boolean.FALSE, _jsonObject);
        if (oldDeprecated != newDeprecated) {
            logger.trace("Type {} - Modify Deprecated  {} --> {}", _name, oldDeprecated, newDeprecated);
            if (newDeprecated) {
                buffer.append(" property \"IPML.Deprecated\" value Yes");
                buffer.append(" property CustomerExposition value ProgrammerOnly");
                jsonResponse.add("Deprecated", "Yes");
            } else {
                buffer.append(" remove property \"IPML.Deprecated\"");
                buffer.append(" property CustomerExposition value Programmer");
            }
            returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else {
            if (oldDeprecated)
                jsonResponse.add("Deprecated", "Yes");
        }

        // ----- properties Searchable -----

        boolean oldSearchable = getJsonBoolean("Searchable", Boolean.FALSE, oldJson);
        boolean newSearchable = getJsonBoolean("Searchable", Boolean.FALSE, _jsonObject);
        if (oldSearchable != newSearchable) {
            logger.trace("Type {} - Modify Searchable  {} --> {}", _name, oldSearchable, newSearchable);
            if (newSearchable) {
                buffer.append(" property \"IPML.Searchable\" value Yes");
                jsonResponse.add("Searchable", "Yes");
            } else {
                buffer.append(" remove property \"IPML.Searchable\"");
            }
            returnedImpact.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else {
            if (oldSearchable)
                jsonResponse.add("Searchable", "Yes");
        }

        // ----- End -----

        buffer.append(";").append(_newline);

        return returnedImpact;
    }

    /**
     * Writes a "modify type" statement from the incoming object, using oldJson as the fallback for
     * fields the incoming object omits.
     */
    @Override
    public void generateMqlForJsonModify(JsonObjectBuilder jsonResponse, StringBuilder buffer, JsonObject project, JsonObject oldJson,
            boolean flag) {

        String name = _name;

        // Nature is checked before the buffer is touched, as in the delete path.
        if (!_nature.equals("Type"))
            throw _dictionaryJson
                    .badRequest("<<generateMqlForJsonModify>> >>ERROR<< \"Nature\" field must be filled with \"Type\".");

        buffer.append("escape modify type \"").append(escapeMQL(name)).append("\"");

        // ----- CustomerExposition, Specializable -----

        Boolean specializable = getJsonBoolean("Specializable", null, oldJson);
        Boolean specialization = getJsonBoolean("Specialization", null, oldJson);
        Boolean customerExtensible = getJsonBoolean("CustomerExtensible", null, oldJson);
        Boolean deploymentExtensible = getJsonBoolean("DeploymentExtensible", null, oldJson);
        String customerExposition = getJsonString("CustomerExposition", null, oldJson);
        String firstOOTB = getJsonString("FirstOOTB", null, oldJson);
        String parent = getJsonString("Parent", null, oldJson);
        jsonResponse.add("CustomerExposition", customerExposition);
        jsonResponse.add("Specializable", (specializable.booleanValue()) ? "Yes" : "No");
        jsonResponse.add("Specialization", (specialization.booleanValue()) ? "Yes" : "No");
        jsonResponse.add("CustomerExtensible", (customerExtensible.booleanValue()) ? "Yes" : "No");
        jsonResponse.add("DeploymentExtensible", (deploymentExtensible.booleanValue()) ? "Yes" : "No");
        jsonResponse.add("FirstOOTB", firstOOTB);
        jsonResponse.add("Parent", parent);

        // ----- Abstract -----

        Boolean isAbstract = getJsonBoolean("Abstract", Boolean.FALSE, _jsonObject, oldJson);
        jsonResponse.add("Abstract", (isAbstract.booleanValue()) ? "Yes" : "No");
        if (_jsonObject.containsKey("Abstract"))
            if (isAbstract.booleanValue())
                buffer.append(" abstract true");
            else
                buffer.append(" abstract false");

        // ----- Description -----

        String description = getJsonString("Description", "", _jsonObject, oldJson);
        if (description != null && !description.isEmpty()) {
            jsonResponse.add("Description", description);
            if (_jsonObject.containsKey("Description"))
                buffer.append(" description \"").append(escapeMQL(description)).append("\"");
        }

        // ----- DMSStatus -----

        String dmsStatus = getJsonString("DMSStatus", "", oldJson);
        if (dmsStatusEnabled() && dmsStatus != null && !dmsStatus.trim().isEmpty())
            jsonResponse.add("DMSStatus", dmsStatus);

        // ----- CreateInstName -----

        String createInstName = getJsonString("CreateInstName", null, _jsonObject, oldJson);
        if (createInstName != null && !createInstName.isEmpty()) {
            jsonResponse.add("CreateInstName", createInstName);
            if (_jsonObject.containsKey("CreateInstName"))
                buffer.append(" property CreateInstName value \"").append(escapeMQL(createInstName)).append("\"");
        }

        // ----- IconName -----

        String iconName = getJsonString("IconName", "", project, _jsonObject, oldJson).replaceAll(".png$", "");
        String iconSmall = getJsonString("IconSmall", null, project, oldJson);
        String iconNormal = getJsonString("IconNormal", null, project, oldJson);
        String iconLarge = getJsonString("IconLarge", null, project, oldJson);
        if (iconName != null && !iconName.isEmpty()) {
            buffer.append(" property \"IPML.IconName\" value \"").append(escapeMQL(iconName)).append("\"");
            jsonResponse.add("IconName", iconName);
            if (iconSmall != null && !iconSmall.isEmpty())
                jsonResponse.add("IconSmall", iconSmall);
            if (iconNormal != null && !iconNormal.isEmpty())
                jsonResponse.add("IconNormal", iconNormal);
            if (iconLarge != null && !iconLarge.isEmpty())
                jsonResponse.add("IconLarge", iconLarge);
        }

        // ----- Icon3DName -----

        String icon3DName = getJsonString("3DIconName", "", _jsonObject, oldJson);
        if (icon3DName != null && !icon3DName.isEmpty()) {
            jsonResponse.add("3DIconName", icon3DName);
            if (_jsonObject.containsKey("3DIconName"))
                buffer.append(" property \"IPML.3DIconName\" value \"").append(escapeMQL(icon3DName)).append("\"");
        }

        // ----- Deprecated -----

        Boolean deprecated = getJsonBoolean("Deprecated", null, _jsonObject, oldJson);
        if (deprecated != null) {
            jsonResponse.add("Deprecated", (deprecated.booleanValue()) ? "Yes" : "No");
            if (deprecated.booleanValue()) {
                buffer.append(" property \"IPML.Deprecated\" value \"Yes\"");
                buffer.append(" property CustomerExposition value ProgrammerOnly");
            } else {
                buffer.append(" remove property \"IPML.Deprecated\"");
                buffer.append(" property CustomerExposition value Programmer");
            }
        }

        // ----- properties Searchable -----

        Boolean searchable = getJsonBoolean("Searchable", null, _jsonObject, oldJson);
        // A resolved value from either source always writes IPML.Searchable as Yes or No; only
        // when neither object has the key is nothing written.
        if (searchable != null) {
            jsonResponse.add("Searchable", (searchable.booleanValue()) ? "Yes" : "No");
            if (searchable)
                buffer.append(" property \"IPML.Searchable\" value Yes");
            else
                buffer.append(" property \"IPML.Searchable\" value No");
        }

        // ----- End -----

        buffer.append(";").append(_newline);
    }
}
