/*
 * Turns one attribute entry of a dictionary JSON into MQL script text and a normalized JSON echo,
 * for creating, deleting, comparing against a stored definition, and partially modifying an
 * attribute. listAggregatedAttributes builds one instance per entry of an aggregator's
 * "Attributes" object. Each generator then appends statements to a shared StringBuilder and adds
 * Yes/No-style fields to a caller-supplied JsonObjectBuilder. The add, compare and modify paths
 * each open one escape add or modify attribute statement, append clauses field by field, and close
 * it with ";" plus _newline, so callers can concatenate the output of many instances. Range values
 * are listed plainly on add, only grown or fully cleared on compare, and driven by an
 * operation:value rule table on modify.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import matrix.util.DateFormatUtil;

/**
 * Each instance wraps one attribute's JSON object plus the aggregator that lists it; _name,
 * _nature, _jsonObject, _aggregator, _dictionaryJson and _newline used below are inherited, not
 * declared here.
 */
public class IPLMDictionaryJsonAttribute extends IPLMDictionaryJsonAggregated {
    IPLMDictionaryJsonAttribute(IPLMDictionaryJsonAggregator aggregator, JsonObject object, String instanceName) {
        // The nature string passed up is always "Attribute", and the add and compare generators
        // later check _nature against it with assertMatches.
        super("Attribute", aggregator, object, instanceName);
    }

    /**
     * Builds one attribute per key of the aggregator's "Attributes" object, in that object's
     * iteration order; the key becomes the instance name, and each value must be a JSON object
     * because it is cast without a type check.
     */
    static Collection<IPLMDictionaryJsonAttribute> listAggregatedAttributes (IPLMDictionaryJsonAggregator aggregator) {
        JsonValue attributesJson = aggregator._jsonObject.get("Attributes");
        // A missing "Attributes" member, or one that is an array, string or other non-object,
        // yields an empty list rather than an error.
        if (attributesJson == null || attributesJson.getValueType() != JsonValue.ValueType.OBJECT) {
            return Collections.emptyList();
        }

        return ((JsonObject)attributesJson).entrySet().stream()
                .map(entry -> new IPLMDictionaryJsonAttribute(aggregator, (JsonObject)entry.getValue(), entry.getKey()))
                .collect(Collectors.toList());
    }

    /**
     * Extends the parent's translation step with range labels: after super runs, per-value
     * translations in AuthorizedValuesNLS are recorded when the attribute declares a range.
     */
    @Override
    public void updateTranslation(IPLMDictionaryResourcesUpdater.Transaction<?> transaction, String suffix, String languages,
            JsonObject otherJsonObject, JsonObjectBuilder jsonResultBuilder) {
        super.updateTranslation(transaction, suffix, languages, otherJsonObject, jsonResultBuilder);

        // HasRangeDefined is looked up in both this object and otherJsonObject with FALSE as
        // fallback, while the NLS table itself is read only from this object.
        Boolean hasRangeDefined = getJsonBoolean("HasRangeDefined", Boolean.FALSE, _jsonObject, otherJsonObject);
        JsonObject authorizedValuesNLS = getJsonObject("AuthorizedValuesNLS", null, _jsonObject);

        if (hasRangeDefined && authorizedValuesNLS != null) {
            JsonObjectBuilder authorizedValuesNLSBuilder = jsonFactory().createObjectBuilder();
            // Only object-valued entries are recorded, so a string or array under a value key is
            // skipped silently. Each one is registered under the "Range" category with the key
            // name.value, e.g. attribute Color and value Red give "Color.Red".
            for (Map.Entry<String, JsonValue> entry : authorizedValuesNLS.entrySet()) {
                if (entry.getValue().getValueType() == JsonValue.ValueType.OBJECT) {
                    String value = entry.getKey();
                    JsonObject valueJson = (JsonObject)entry.getValue();
                    JsonObjectBuilder valueJsonBuilder = recordTranslation(transaction, "Range", suffix,
                                                                          _name + "." + value,
                                                                          languages, valueJson);
                    authorizedValuesNLSBuilder.add(entry.getKey(), valueJsonBuilder);
                }
            }
            // recordTranslation has already run for every entry at this point, so a null result
            // builder only suppresses the echo, not the recorded translations.
            if (jsonResultBuilder != null) {
                jsonResultBuilder.add("AuthorizedValuesNLS", authorizedValuesNLSBuilder);
            }
        }
    }

    /**
     * Emits one escape add attribute statement for a new attribute, then an owner or aggregator
     * link and the schema variable mapping. Nature, Type and Protection are validated and a
     * failure throws a bad request; every accepted field is echoed to jsonResultBuilder in its
     * normalized form.
     */
    @Override
    public void generateMqlForJsonAdd(JsonObjectBuilder jsonResultBuilder, StringBuilder mql, String saveType)
            throws IPLMDictionaryJsonException
    {
        // The owning aggregator's name and its Nature decide the owner clause near the end, so the
        // aggregator JSON must carry a Nature string.
        String aggregatedName = _aggregator._name;
        String aggregatedNature = _aggregator.getJsonObject().getString("Nature");
        JsonObject jsonObject = _jsonObject;
        String attributeName = _name;

        mql.append("escape add attribute \"").append(escapeMQL(attributeName)).append("\"");

        // assertMatches returns the checked value, so the result receives _nature only when it is
        // exactly "Attribute".
        jsonResultBuilder.add("Nature",
                assertMatches("^Attribute$", _nature,
                        "<<generateMqlForJsonAdd>> >>ERROR<< \"Nature\" field must be filled with \"Attribute\"."));

        String type = getJsonString("Type", null, jsonObject);
        if (type == null || type.isEmpty()) {
            throw _dictionaryJson.badRequest("<<generateMqlForJsonAdd>> >>ERROR<< \"Type\" field must be filled.");
        }
        // The result records the type as requested, before the Double-to-Real rename below, so an
        // input of "Double" is echoed as "Double" while the MQL says "type Real".
        jsonResultBuilder.add("Type", type);

        if (type.equals("Double")) {
            type = "Real";
        }

        // Only letters are allowed, so a type containing digits, spaces or quotes is rejected
        // before it is written unquoted into the MQL.
        type = assertMatches("^[A-Za-z]+$", type,
                "<<generateMqlForJsonAdd>> >>ERROR<< \"Type\" field must be an attribute type name.");

        mql.append(" type ").append(type);

        // MaxLength is honoured only for String attributes and only when it is all digits, e.g.
        // "255"; values such as "-1" or "255 " are dropped from both the MQL and the result.
        String maxLength = getJsonString("MaxLength", null, jsonObject);
        if (type.equals("String") && maxLength != null && maxLength.matches("^[0-9]+$")) {
            mql.append(" maxlength ").append(maxLength);
            jsonResultBuilder.add("MaxLength", maxLength);
        }

        String description = getJsonString("Description", null, jsonObject);
        if (description != null && !description.trim().isEmpty()) {
            mql.append(" description \"" + escapeMQL(description) + "\"");
            jsonResultBuilder.add("Description", description);
        }

        // With DMS status tracking on, the status starts as the dictionary's import origin. Only
        // an import onto a non-PROD environment writes the DMSStatus property, and there the
        // attribute's own "PROD" wins over the origin; in every case a non-blank status is echoed.
        if (dmsStatusEnabled()) {
            String dmsStatus = _dictionaryJson.getImportOrigin();
            if (_dictionaryJson.isImporting() && !_dictionaryJson.onPROD()) {
                String attrStatus = getJsonString("DMSStatus", "UNSET", jsonObject);
                if (attrStatus.equals("PROD")) {
                    dmsStatus = "PROD";
                }
                mql.append(" property DMSStatus value \"").append(escapeMQL(dmsStatus)).append("\"");
            }
            if (!dmsStatus.trim().isEmpty()) {
                jsonResultBuilder.add("DMSStatus", dmsStatus);
            }
        }

        // Icon names are written as IPML properties only when non-empty; absent or empty values
        // leave both the MQL and the result untouched.
        String iconName = getJsonString("IconName", null, jsonObject);
        if (iconName != null && !iconName.isEmpty()) {
            mql.append(" property \"IPML.IconName\" value \"").append(escapeMQL(iconName)).append("\"");
            jsonResultBuilder.add("IconName", iconName);
        }

        String iconName3D = getJsonString("3DIconName", null, jsonObject);
        if (iconName3D != null && !iconName3D.isEmpty()) {
            mql.append(" property \"IPML.3DIconName\" value \"").append(escapeMQL(iconName3D)).append("\"");
            jsonResultBuilder.add("3DIconName", iconName3D);
        }

        // The four flags below default to false: true adds the clause, false adds nothing because
        // a new attribute starts without it, and the result always gets an explicit Yes or No.
        boolean resetonclone = getJsonBoolean("ResetOnClone", Boolean.FALSE, jsonObject);
        if (resetonclone) {
            mql.append(" resetonclone");
        }
        jsonResultBuilder.add("ResetOnClone", resetonclone ? "Yes" : "No");

        boolean resetonrevision = getJsonBoolean("ResetOnRevision", Boolean.FALSE, jsonObject);
        if (resetonrevision) {
            mql.append(" resetonrevision");
        }
        jsonResultBuilder.add("ResetOnRevision", resetonrevision ? "Yes" : "No");

        boolean resetonfork = getJsonBoolean("ResetOnFork", Boolean.FALSE, jsonObject);
        if (resetonfork) {
            mql.append(" property ResetOnFork value Yes");
        }
        jsonResultBuilder.add("ResetOnFork", resetonfork ? "Yes" : "No");

        boolean multiline = getJsonBoolean("MultiLine", Boolean.FALSE, jsonObject);
        if (multiline) {
            mql.append(" multiline");
        }
        jsonResultBuilder.add("MultiLine", multiline ? "Yes" : "No");

        // A range counts only when HasRangeDefined is true and AuthorizedValues is a non-empty
        // array, so a true flag with no values is echoed as HasRangeDefined "No".
        JsonArray authorizedValues = jsonObject.getJsonArray("AuthorizedValues");
        boolean hasRangeDefined = getJsonBoolean("HasRangeDefined", Boolean.FALSE, jsonObject) &&
                                  authorizedValues != null && !authorizedValues.isEmpty();

        jsonResultBuilder.add("HasRangeDefined", hasRangeDefined ? "Yes" : "No");
        if (hasRangeDefined) {
            JsonArrayBuilder authorizedValuesBuilder = jsonFactory().createArrayBuilder();
            // Strings and integral numbers become range values, numbers as decimal text, e.g. 42
            // gives range value "42". Non-integral numbers, booleans and nested structures are
            // skipped, and the two checks are exclusive, so no value is added twice.
            for (JsonValue value : authorizedValues) {
                if (value.getValueType() == JsonValue.ValueType.STRING) {
                    String valueString = ((JsonString)value).getString();
                    mql.append(" range value \"").append(escapeMQL(valueString)).append("\"");
                    authorizedValuesBuilder.add(valueString);
                }
                if (value.getValueType() == JsonValue.ValueType.NUMBER && ((JsonNumber) value).isIntegral()) {
                    long valueNumber = ((JsonNumber)value).longValue();
                    mql.append(" range value \"").append(valueNumber).append("\"");
                    authorizedValuesBuilder.add(Long.toString(valueNumber));
                }
            }
            jsonResultBuilder.add("AuthorizedValues", authorizedValuesBuilder.build());
        }

        // HasDefault falls back to true but is forced false for multi-valued attributes. The chain
        // picks one case: multi-valued, explicitly no default, default left empty (no clause
        // written), a non-Date default written quoted, or a Date default given as epoch seconds.
        boolean multivaluated = getJsonBoolean("MultiValuated", Boolean.FALSE, jsonObject);
        boolean hasDefault = getJsonBoolean("HasDefault", Boolean.TRUE, jsonObject) && !multivaluated;
        String defaultValue = getJsonString("Default", null, jsonObject);

        if (multivaluated) {
            mql.append(" multivalue");
            jsonResultBuilder.add("MultiValuated", "Yes");
            jsonResultBuilder.add("HasDefault", "No");
        } else if (!hasDefault) {
            mql.append(" !hasdefault ");
            jsonResultBuilder.add("MultiValuated", "No");
            jsonResultBuilder.add("HasDefault", "No");
        } else if (defaultValue == null || defaultValue.isEmpty()) {
            jsonResultBuilder.add("MultiValuated", "No");
            jsonResultBuilder.add("HasDefault", "Yes");
        } else if (!type.equalsIgnoreCase("Date")) {
            mql.append(" default " + "\"" + escapeMQL(defaultValue) + "\"");
            jsonResultBuilder.add("MultiValuated", "No");
            jsonResultBuilder.add("HasDefault", "Yes");
            jsonResultBuilder.add("Default", defaultValue);
        } else {
            // Date defaults arrive as seconds since the epoch: "1700000000" becomes a Date at
            // 1700000000000 ms before DateFormatUtil converts it. A non-numeric string, or one
            // beyond the int range, throws into the catch, which writes no default clause and
            // echoes HasDefault Yes without a Default.
            try {
                long timeStamp = Integer.parseInt(defaultValue);
                Date date = new Date(timeStamp * 1000);
                String genericDate = DateFormatUtil.parseDateIntoGeneric(date);
                mql.append(" default " + "\"" + genericDate + "\"");

                jsonResultBuilder.add("MultiValuated", "No");
                jsonResultBuilder.add("HasDefault", "Yes");
                jsonResultBuilder.add("Default", defaultValue);
            } catch (Exception e) {
                jsonResultBuilder.add("MultiValuated", "No");
                jsonResultBuilder.add("HasDefault", "Yes");
            }
        }

        // Magnitude is handled only when the MQL type is Real, which covers inputs of both "Real"
        // and "Double". A dimension needs HasMagnitude true and a non-empty Dimension, e.g.
        // "Length" gives dimension "DSDim_Length", and ManipulationUnit is written only alongside
        // a dimension.
        boolean hasMagnitude = getJsonBoolean("HasMagnitude", false, jsonObject);
        String hasDimension = getJsonString("Dimension", null, jsonObject);
        String hasManipulationUnit = getJsonString("ManipulationUnit", null, jsonObject);
        if (type.equals("Real")) {
            if (hasMagnitude && (hasDimension != null && !hasDimension.isEmpty())) {
                jsonResultBuilder.add("HasMagnitude", "Yes");
                jsonResultBuilder.add("Dimension", hasDimension);
                mql.append(" dimension ").append("\"DSDim_").append(escapeMQL(hasDimension)).append("\"");
                if (hasManipulationUnit != null && !hasManipulationUnit.isEmpty()) {
                    jsonResultBuilder.add("ManipulationUnit", hasManipulationUnit);
                    mql.append(" property ManipulationUnit value \"").append(escapeMQL(hasManipulationUnit)).append("\"");
                }
            } else {
                jsonResultBuilder.add("HasMagnitude", "No");
            }
        }

        // Protection falls back to "Free" when absent. fromString normalizes it and an
        // IllegalArgumentException becomes a bad request; the normalized text, not the raw input,
        // is both written and echoed.
        String protection = getJsonString("Protection", "Free", jsonObject);
        if (protection != null && !protection.isEmpty()) {
            try {
                protection = IPLMDictionaryAccessUtil.IPLMDictionaryProtection.fromString(protection).toString();
                mql.append(" property Protection value " ).append("\"").append(protection).append("\"");
            } catch (IllegalArgumentException e) {
                throw _dictionaryJson.badRequest("Unrecognized protection " + protection);
            }
            jsonResultBuilder.add("Protection", protection);
        }

        // UIAccess "None" in any letter case hides the attribute; any other non-empty value
        // unhides it, and the raw value is kept as a property either way.
        String uiAccess = getJsonString("UIAccess", null, jsonObject);
        if (uiAccess != null && !uiAccess.isEmpty()) {
            mql.append(uiAccess.equalsIgnoreCase("None") ? " hidden " : " !hidden ");
            mql.append(" property \"IPML.CustoUserAccess\" value " ).append("\"").append(escapeMQL(uiAccess)).append("\"");
            jsonResultBuilder.add("UIAccess", uiAccess);
        }

        // During an import the predicate is first passed to checkImported6WPredicateValue before
        // it is written.
        String sixW = getJsonString("SixWPredicate", null, jsonObject);
        if (sixW != null && !sixW.isEmpty()) {
            if (_dictionaryJson.isImporting()) {
                _dictionaryJson.checkImported6WPredicateValue(sixW);
            }
            mql.append(" property \"IPML.SIXW\" value " ).append("\"").append(escapeMQL(sixW)).append("\"");
            jsonResultBuilder.add("SixWPredicate", sixW);
        }

        // These three flags fall back to null, so they are written only when the input states
        // them; when present, the MQL value is TRUE or FALSE and the echo is Yes or No.
        Boolean indexation = getJsonBoolean("Indexation", null, jsonObject);
        if (indexation != null) {
            mql.append(" property Indexation value ").append(indexation ? "TRUE" : "FALSE");
            jsonResultBuilder.add("Indexation", indexation ? "Yes" : "No");
        }

        Boolean v6Exportable = getJsonBoolean("V6Exportable", null, jsonObject);
        if (v6Exportable != null) {
            mql.append(" property \"IPML.V6Exportable\" value ").append(v6Exportable ? "TRUE" : "FALSE");
            jsonResultBuilder.add("V6Exportable", v6Exportable ? "Yes" : "No");
        }

        Boolean tdxmlExposed = getJsonBoolean("3DXMLExposed", null, jsonObject);
        if (tdxmlExposed != null) {
            mql.append(" property \"3DXMLExposed\" value ").append(tdxmlExposed ? "TRUE" : "FALSE");
            jsonResultBuilder.add("3DXMLExposed", tdxmlExposed ? "Yes" : "No");
        }

        // Mandatory falls back to FALSE, so the property is always written, as "Yes" or "No".
        Boolean mandatory = getJsonBoolean("Mandatory", Boolean.FALSE, jsonObject);
        if (mandatory != null) {
            mql.append(" property \"Mandatory\" value \"").append(mandatory ? "Yes" : "No").append("\"");
            jsonResultBuilder.add("Mandatory", mandatory ? "Yes" : "No");
        }

        // Local appends an owner clause to the same add statement. Global closes the add statement
        // and emits a separate modify on the aggregator that adds this attribute to it. Any other
        // mode with a named aggregator is a bad request. Without an aggregator name, Local is
        // rejected and every other mode adds a standalone attribute.
        String ownerName = null;
        if (aggregatedName != null) {
            switch (saveType) {
            case "Local":
                ownerName = aggregatedName;
                mql.append(" owner ").append(aggregatedNature).append(" \"").append(escapeMQL(ownerName)).append("\"");
                break;
            case "Global":
                mql.append(";").append(_newline);
                mql.append("escape modify ").append(aggregatedNature).append(" \"").append(escapeMQL(aggregatedName)).append("\"")
                   .append(" add attribute \"").append(escapeMQL(attributeName)).append("\"");
                break;
            default:
                throw _dictionaryJson.badRequest("<<generateMqlForJsonAttributeAdd>>: >>ERROR<< Invalidate Aggregate mode: '" + saveType + "'.");
            }
        } else if (saveType.equals("Local")) {
            throw _dictionaryJson.badRequest("<<generateMqlForJsonAttributeAdd>>: >>ERROR<< Attribute cannot be local if Aggregator is null.");
        }
        // Closes whichever statement is open: the add statement for Local or standalone
        // attributes, or the aggregator modify for Global.
        mql.append(";").append(_newline);

        // The mapping key and target name get the owner as prefix only for Local; e.g. owner
        // "Part" and attribute "Mass" give the target "Part.Mass" and a key of attribute_ followed
        // by both removeBlankFromString forms joined by a dot.
        String varName = removeBlankFromString(attributeName, true);
        String attributeFullName = attributeName;
        if (saveType.equals("Local") && ownerName != null && !ownerName.isEmpty()) {
            varName = removeBlankFromString(ownerName, true) + "." + varName;
            attributeFullName = ownerName + "." + attributeName;
        }

        // Registers the attribute in the eServiceSchemaVariableMapping.tcl program as a property
        // named attribute_ plus varName, as a separate statement written after the attribute
        // statement.
        mql.append("escape modify program \"eServiceSchemaVariableMapping.tcl\" add property attribute_").append(varName)
           .append(" to attribute \"").append(escapeMQL(attributeFullName)).append("\";").append(_newline);
    }

    /**
     * Emits two statements: the mapping property is removed from
     * eServiceSchemaVariableMapping.tcl, then the attribute itself is deleted. The name gets the
     * aggregator prefix only for Local with a non-empty aggregator name, matching the naming used
     * on add; jsonOtherObject is not read.
     */
    @Override
    public void generateMqlForJsonDelete(StringBuilder mql, String saveType, JsonObject jsonOtherObject)
            throws Exception {
        String attributeName = _name;
        String attributeFullName = attributeName;
        String varName = removeBlankFromString(attributeName, true);
        if ("Local".equals(saveType) && _aggregator._name != null && !_aggregator._name.isEmpty()) {
            varName = removeBlankFromString(_aggregator._name, true) + "." + varName;
            attributeFullName = _aggregator._name + "." + attributeName;
        }
        mql.append("escape modify program \"eServiceSchemaVariableMapping.tcl\" remove property attribute_").append(varName)
           .append(" to attribute \"").append(escapeMQL(attributeFullName)).append("\";").append(_newline);
        mql.append("escape delete attribute \"").append(escapeMQL(attributeFullName)).append("\";").append(_newline);
    }

    /**
     * Compares this request object against jsonOtherObject, the stored definition, field by field.
     * One escape modify attribute statement carries clauses only for fields whose requested value
     * differs, and the returned set says which impacts those changes carry. The result gets the
     * requested value where it changed, otherwise the stored value, and for some flags "No" when
     * neither side has one.
     */
    @Override
    public EnumSet<IPLMDictionaryJsonImpact> generateMqlForJsonCompare(JsonObjectBuilder jsonResultBuilder, StringBuilder mql, String saveType, JsonObject jsonOtherObject)
            throws IPLMDictionaryJsonException
    {
        EnumSet<IPLMDictionaryJsonImpact> impacts = EnumSet.noneOf(IPLMDictionaryJsonImpact.class);

        JsonObject jsonObject = _jsonObject;
        String aggregatedName = _aggregator._name;

        // Unlike add, the name comes from the object's own Name member, and the aggregator prefix
        // is applied for Local whenever the aggregator name is non-null.
        String attributeName = jsonObject.getString("Name");
        if (aggregatedName != null && saveType.equals("Local")) {
            mql.append("escape modify attribute \"").append(escapeMQL(aggregatedName)).append(".")
               .append(escapeMQL(attributeName)).append("\"");
        } else {
            mql.append("escape modify attribute \"").append(escapeMQL(attributeName)).append("\"");
        }

        jsonResultBuilder.add("Nature",
                assertMatches("^Attribute$", _nature,
                        "<<generateMqlForJsonCompare>> >>ERROR<< \"Nature\" field must be filled with \"Attribute\"."));

        // Type is read directly, without validation or the Double-to-Real rename, so later
        // branches test the spelling found in this object, such as "Double".
        String type = jsonObject.getJsonString("Type").getString();
        jsonResultBuilder.add("Type", type);

        // The status only moves forward to PROD: during an import onto a non-PROD environment, a
        // requested PROD (also assumed when the request has no status) over a stored non-PROD
        // status writes the property; otherwise the stored status is echoed if there is one.
        if (dmsStatusEnabled()) {
            String otherDmsStatus = getJsonString("DMSStatus", null, jsonOtherObject);
            String dmsStatus = getJsonString("DMSStatus", "PROD", jsonObject);
            if (_dictionaryJson.isImporting() && !_dictionaryJson.onPROD() && !Objects.equals(otherDmsStatus, "PROD") && Objects.equals(dmsStatus, "PROD")) {
                mql.append(" property DMSStatus value \"PROD\"");
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
                jsonResultBuilder.add("DMSStatus", "PROD");
            } else if (otherDmsStatus != null) {
                jsonResultBuilder.add("DMSStatus", otherDmsStatus);
            }
        }

        // This requested-versus-stored pattern repeats below: a non-null requested value that
        // differs from the stored one is written and flagged DATABASE_SCHEMA, otherwise the stored
        // value is echoed; Objects.equals makes a stored null differ from any requested value.
        String otherDescription = getJsonString("Description", null, jsonOtherObject);
        String description = getJsonString("Description", null, jsonObject);
        if (description != null && !Objects.equals(otherDescription, description)) {
            mql.append(" description \"").append(escapeMQL(description)).append("\"");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResultBuilder.add("Description", description);
        } else if (otherDescription != null) {
            jsonResultBuilder.add("Description", otherDescription);
        }

        // For String attributes MaxLength is always echoed: the new digits-only value if it
        // changed, else the stored digits-only value, else "0".
        if (type.equals("String")) {
            String otherMaxLength = getJsonString("MaxLength", null, jsonOtherObject);
            String maxLength = getJsonString("MaxLength", null, jsonObject);
            if (maxLength != null && maxLength.matches("^[0-9]+$") && !Objects.equals(otherMaxLength, maxLength)) {
                jsonResultBuilder.add("MaxLength", maxLength);
                mql.append(" maxlength ").append(maxLength);
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            } else if (otherMaxLength != null && otherMaxLength.matches("^[0-9]+$")) {
                jsonResultBuilder.add("MaxLength", otherMaxLength);
            } else {
                jsonResultBuilder.add("MaxLength", "0");
            }
        }

        String otherIconName = getJsonString("IconName", null, jsonOtherObject);
        String iconName = getJsonString("IconName", null, jsonObject);
        if (iconName != null && !iconName.isEmpty() && !Objects.equals(otherIconName, iconName)) {
            jsonResultBuilder.add("IconName", iconName);
            mql.append(" property \"IPML.IconName\" value \"").append(escapeMQL(iconName)).append("\"");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else if (otherIconName != null && !otherIconName.isEmpty()) {
            jsonResultBuilder.add("IconName", otherIconName);
        }

        String otherIconName3D = getJsonString("3DIconName", null, jsonOtherObject);
        String iconName3D = getJsonString("3DIconName", null, jsonObject);
        if (iconName3D != null && !iconName3D.isEmpty() && !Objects.equals(otherIconName3D, iconName3D)) {
            jsonResultBuilder.add("3DIconName", iconName3D);
            mql.append(" property \"IPML.3DIconName\" value \"").append(escapeMQL(iconName3D)).append("\"");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else if (otherIconName3D != null && !otherIconName3D.isEmpty()) {
            jsonResultBuilder.add("3DIconName", otherIconName3D);
        }

        // These flags fall back to null; a requested change writes the clause or its negated form,
        // e.g. " !resetonclone ", and when neither side states the flag the result says "No".
        Boolean otherResetonclone = getJsonBoolean("ResetOnClone", null, jsonOtherObject);
        Boolean resetonclone = getJsonBoolean("ResetOnClone", null, jsonObject);
        if (resetonclone != null && !Objects.equals(otherResetonclone, resetonclone)) {
            jsonResultBuilder.add("ResetOnClone", resetonclone ? "Yes" : "No");
            mql.append(resetonclone ? " resetonclone" : " !resetonclone ");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else if (otherResetonclone != null) {
            jsonResultBuilder.add("ResetOnClone", otherResetonclone ? "Yes" : "No");
        } else {
            jsonResultBuilder.add("ResetOnClone", "No");
        }

        Boolean otherResetonrevision = getJsonBoolean("ResetOnRevision", null, jsonOtherObject);
        Boolean resetonrevision = getJsonBoolean("ResetOnRevision", null, jsonObject);
        if (resetonrevision != null && !Objects.equals(otherResetonrevision, resetonrevision)) {
            jsonResultBuilder.add("ResetOnRevision", resetonrevision ? "Yes" : "No");
            mql.append(resetonrevision ? " resetonrevision" : " !resetonrevision ");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else if (otherResetonrevision != null) {
            jsonResultBuilder.add("ResetOnRevision", otherResetonrevision ? "Yes" : "No");
        } else {
            jsonResultBuilder.add("ResetOnRevision", "No");
        }

        Boolean otherResetonfork = getJsonBoolean("ResetOnFork", null, jsonOtherObject);
        Boolean resetonfork = getJsonBoolean("ResetOnFork", null, jsonObject);
        if (resetonfork != null && !Objects.equals(otherResetonfork, resetonfork)) {
            jsonResultBuilder.add("ResetOnFork", resetonfork ? "Yes" : "No");
            mql.append(" property ResetOnFork value ").append(resetonfork ? "Yes " : "No ");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else if (otherResetonfork != null) {
            jsonResultBuilder.add("ResetOnFork", otherResetonfork ? "Yes" : "No");
        } else {
            jsonResultBuilder.add("ResetOnFork", "No");
        }

        Boolean otherMultiline = getJsonBoolean("MultiLine", null, jsonOtherObject);
        Boolean multiline = getJsonBoolean("MultiLine", null, jsonObject);
        if (multiline != null && !Objects.equals(otherMultiline, multiline)) {
            jsonResultBuilder.add("MultiLine", multiline ? "Yes" : "No");
            mql.append(multiline ? " multiline " : " !multiline ");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
        } else if (otherMultiline != null) {
            jsonResultBuilder.add("MultiLine", otherMultiline ? "Yes" : "No");
        } else {
            jsonResultBuilder.add("MultiLine", "No");
        }

        // Multi-valuedness overrides HasDefault on both sides. Switching it writes multivalue or
        // !multivalue and flags both DATABASE_SCHEMA and DATABASE_UPGRADE.
        boolean otherMultivaluated = getJsonBoolean("MultiValuated", Boolean.FALSE, jsonOtherObject);
        boolean multivaluated = getJsonBoolean("MultiValuated", Boolean.FALSE, jsonObject);
        boolean otherhasDefault = otherMultivaluated == Boolean.FALSE &&
                                  getJsonBoolean("HasDefault", Boolean.TRUE, jsonOtherObject);
        boolean hasDefault = multivaluated == Boolean.FALSE &&
                             getJsonBoolean("HasDefault", Boolean.TRUE, jsonObject);

        String otherDefaultValue = getJsonString("Default", "", jsonOtherObject);
        String defaultValue = getJsonString("Default", "", jsonObject);
        if (otherMultivaluated != multivaluated) {
            jsonResultBuilder.add("MultiValuated", multivaluated ? "Yes" : "No");
            mql.append(multivaluated ? " multivalue " : " !multivalue ");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_UPGRADE);
        } else {
            jsonResultBuilder.add("MultiValuated", otherMultivaluated ? "Yes" : "No");
        }

        // Cases in order: no default requested, written as !hasdefault only if the stored side had
        // one; both sides have a default with equal text, echoed unchanged; a non-Date default
        // written quoted; or a Date default from epoch seconds. Gaining a default where the stored
        // side had none also flags DATABASE_UPGRADE.
        if (hasDefault == Boolean.FALSE) {
            jsonResultBuilder.add("HasDefault", "No");
            if (hasDefault != otherhasDefault) {
                mql.append(" !hasdefault ");
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            }
        } else if (otherhasDefault != Boolean.FALSE &&
                   Objects.equals(defaultValue, otherDefaultValue)) {
            jsonResultBuilder.add("HasDefault", "Yes");
            jsonResultBuilder.add("Default", otherDefaultValue);
        } else if (!type.equalsIgnoreCase("Date")) {
            mql.append(" default \"").append(escapeMQL(defaultValue)).append("\"");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            if (otherhasDefault == Boolean.FALSE) {
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_UPGRADE);
            }

            jsonResultBuilder.add("HasDefault", "Yes");
            jsonResultBuilder.add("Default", defaultValue);
        } else {
            try {
                long timeStamp = Integer.parseInt(defaultValue);
                Date date = new Date(timeStamp * 1000);
                String genericDate = DateFormatUtil.parseDateIntoGeneric(date);
                mql.append(" default \"").append(escapeMQL(genericDate)).append("\"");
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
                if (otherhasDefault == Boolean.FALSE) {
                    impacts.add(IPLMDictionaryJsonImpact.DATABASE_UPGRADE);
                }

                jsonResultBuilder.add("HasDefault", "Yes");
                jsonResultBuilder.add("Default", defaultValue);
            } catch (Exception e) {
                jsonResultBuilder.add("HasDefault", "Yes");
                mql.append(" default \"\"");
            }
        }

        // Range values of both sides are normalized to strings by rangeValueString, so numeric and
        // string entries compare equal, e.g. 5 and "5".
        Boolean otherHasRangeDefined = getJsonBoolean("HasRangeDefined", Boolean.FALSE, jsonOtherObject);
        Boolean hasRangeDefined = getJsonBoolean("HasRangeDefined", Boolean.FALSE, jsonObject);

        Collection<JsonValue> rangesJson = jsonObject.getJsonArray("AuthorizedValues");
        Collection<JsonValue> otherRangesJson = jsonOtherObject.getJsonArray("AuthorizedValues");
        if (rangesJson == null) {
            rangesJson = Collections.emptyList();
        }
        if (otherRangesJson == null) {
            otherRangesJson = Collections.emptyList();
        }

        List<String> ranges = rangesJson.stream().map(IPLMDictionaryJsonAttribute::rangeValueString).collect(Collectors.toList());
        List<String> otherRanges = otherRangesJson.stream().map(IPLMDictionaryJsonAttribute::rangeValueString).collect(Collectors.toList());

        // With the flag unchanged, ranges can only grow: removeAll leaves the requested values not
        // already stored, each added by its own clause, and stored values missing from the request
        // are not removed. Example: stored [A, B] and requested [A, C] write only add range value
        // "C" and echo [A, C].
        if (Objects.equals(otherHasRangeDefined, hasRangeDefined)) {
            ranges.removeAll(otherRanges);
            if (!ranges.isEmpty()) {
                for (String range : ranges) {
                    mql.append(" add range value \"")
                       .append(escapeMQL(range))
                       .append("\"");
                }
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
                jsonResultBuilder.add("HasRangeDefined", "Yes");
                // The casts hold because a non-empty collection here can only be the array
                // returned by getJsonArray, never the empty list substituted above.
                jsonResultBuilder.add("AuthorizedValues", (JsonArray)rangesJson);
            } else if (otherHasRangeDefined && !otherRangesJson.isEmpty()) {
                jsonResultBuilder.add("HasRangeDefined", "Yes");
                jsonResultBuilder.add("AuthorizedValues", (JsonArray)otherRangesJson);
            } else {
                jsonResultBuilder.add("HasRangeDefined", "No");
            }
        } else if (hasRangeDefined) {
            throw _dictionaryJson.badRequest("<<generateMqlForJsonCompare>>: >>ERROR<< It is forbidden to release or enforce range constraints on existing database data for the attribute " + attributeName);
        } else {
            jsonResultBuilder.add("HasRangeDefined", "No");
            if (!otherRanges.isEmpty()) {
                for (String range : otherRanges) {
                    mql.append(" remove range value \"")
                       .append(escapeMQL(range))
                       .append("\"");
                }
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            }
        }

        // Dimension and ManipulationUnit are compared only when Type is spelled "Double" in this
        // object. Each side has magnitude only with HasMagnitude true and a non-empty Dimension; a
        // differing requested dimension is written, dropping magnitude removes the stored
        // dimension, and otherwise the stored state is echoed.
        if (type.equals("Double")) {
            String otherHasDimension = getJsonString("Dimension", null, jsonOtherObject);
            String hasDimension = getJsonString("Dimension", null, jsonObject);
            String otherHasManipulationUnit = getJsonString("ManipulationUnit", null, jsonOtherObject);
            String hasManipulationUnit = getJsonString("ManipulationUnit", null, jsonObject);

            Boolean otherHasMagnitude = getJsonBoolean("HasMagnitude", Boolean.FALSE, jsonOtherObject) &&
                                 (otherHasDimension != null && !otherHasDimension.isEmpty());
            Boolean hasMagnitude = getJsonBoolean("HasMagnitude", Boolean.FALSE, jsonObject) &&
                                 (hasDimension != null && !hasDimension.isEmpty());

            // otherHas and has mean a magnitude plus a non-empty manipulation unit; when the
            // request lacks one and a stored unit exists, remove property ManipulationUnit is
            // written, which also happens when magnitude itself is dropped.
            boolean otherHas = (otherHasMagnitude && otherHasManipulationUnit != null && !otherHasManipulationUnit.isEmpty());
            boolean has = (hasMagnitude && hasManipulationUnit != null && !hasManipulationUnit.isEmpty());

            if (hasMagnitude && !Objects.equals(otherHasDimension, hasDimension)) {
                mql.append(" dimension \"DSDim_").append(escapeMQL(hasDimension)).append("\"");
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
                jsonResultBuilder.add("HasMagnitude", "Yes");
                jsonResultBuilder.add("Dimension", hasDimension);
            } else if (!hasMagnitude && otherHasDimension != null && !otherHasDimension.isEmpty()) {
                mql.append(" remove dimension \"DSDim_").append(escapeMQL(otherHasDimension)).append("\"");
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
                jsonResultBuilder.add("HasMagnitude", "No");
            } else {
                jsonResultBuilder.add("HasMagnitude", otherHasMagnitude ? "Yes" : "No");
                if (otherHasMagnitude) {
                    jsonResultBuilder.add("Dimension", otherHasDimension);
                }
            }

            if (has && !Objects.equals(otherHasManipulationUnit, hasManipulationUnit)) {
                    mql.append(" property ManipulationUnit value \"").append(escapeMQL(hasManipulationUnit)).append("\"");
                    impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
                    jsonResultBuilder.add("ManipulationUnit", hasManipulationUnit);
            } else if (!has && otherHasManipulationUnit != null && !otherHasManipulationUnit.isEmpty()) {
                mql.append(" remove property ManipulationUnit");
                impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            } else if (otherHas) {
                jsonResultBuilder.add("ManipulationUnit", otherHasManipulationUnit);
            }
        }

        // The stored protection falls back to "" but the requested one to "Free", so a stored
        // object without Protection gets property Protection value "Free" when the request names
        // none. Unlike add and modify, the value is not passed through fromString here.
        String otherProtection = getJsonString("Protection", "", jsonOtherObject);
        String protection = getJsonString("Protection", "Free", jsonObject);
        if (protection != null && !protection.isEmpty() && !Objects.equals(otherProtection, protection)) {
            mql.append(" property Protection value \"").append(escapeMQL(protection)).append("\"");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResultBuilder.add("Protection", protection);
        } else if (otherProtection != null && !otherProtection.isEmpty()) {
            jsonResultBuilder.add("Protection", otherProtection);
        }

        // Here the UIAccess value must be exactly "None" to write hidden; any other changed value
        // writes !hidden.
        String otherUIAccess = getJsonString("UIAccess", null, jsonOtherObject);
        String uiAccess = getJsonString("UIAccess", null, jsonObject);
        if (uiAccess != null && !uiAccess.isEmpty() && !Objects.equals(otherUIAccess, uiAccess)) {
            mql.append(uiAccess.equals("None") ? " hidden " : " !hidden ");
            mql.append(" property \"IPML.CustoUserAccess\" value \"").append(escapeMQL(uiAccess)).append("\"");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResultBuilder.add("UIAccess", uiAccess);
        } else if (otherUIAccess != null && !otherUIAccess.isEmpty()) {
            jsonResultBuilder.add("UIAccess", otherUIAccess);
        }

        // A changed predicate, like a changed Indexation flag below, also flags INDEX_SCHEMA and
        // INDEX_UPGRADE on top of DATABASE_SCHEMA.
        String otherSixW = getJsonString("SixWPredicate", null, jsonOtherObject);
        String sixW = getJsonString("SixWPredicate", null, jsonObject);
        if (sixW != null && !sixW.isEmpty() && !Objects.equals(otherSixW, sixW)) {
            if (_dictionaryJson.isImporting()) {
                _dictionaryJson.checkImported6WPredicateValue(sixW);
            }
            mql.append(" property \"IPML.SIXW\" value \"").append(escapeMQL(sixW)).append("\"");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            impacts.add(IPLMDictionaryJsonImpact.INDEX_SCHEMA);
            impacts.add(IPLMDictionaryJsonImpact.INDEX_UPGRADE);
            jsonResultBuilder.add("SixWPredicate", sixW);
        } else if (otherSixW != null && !otherSixW.isEmpty()) {
            jsonResultBuilder.add("SixWPredicate", otherSixW);
        }

        Boolean otherIndexation = getJsonBoolean("Indexation", null, jsonOtherObject);
        Boolean indexation = getJsonBoolean("Indexation", null, jsonObject);
        if (indexation != null && !Objects.equals(otherIndexation, indexation)) {
            mql.append(" property \"Indexation\" value ").append(indexation ? "TRUE" : "FALSE");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            impacts.add(IPLMDictionaryJsonImpact.INDEX_SCHEMA);
            impacts.add(IPLMDictionaryJsonImpact.INDEX_UPGRADE);
            jsonResultBuilder.add("Indexation", indexation ? "Yes" : "No");
        } else if (otherIndexation != null) {
            jsonResultBuilder.add("Indexation", otherIndexation ? "Yes" : "No");
        }

        Boolean otherV6Exportable = getJsonBoolean("V6Exportable", null, jsonOtherObject);
        Boolean v6Exportable = getJsonBoolean("V6Exportable", null, jsonObject);
        if (v6Exportable != null && !Objects.equals(otherV6Exportable, v6Exportable)) {
            mql.append(" property \"IPML.V6Exportable\" value ").append(v6Exportable ? "TRUE" : "FALSE");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResultBuilder.add("V6Exportable", v6Exportable ? "Yes" : "No");
        } else if (otherV6Exportable != null) {
            jsonResultBuilder.add("V6Exportable", otherV6Exportable ? "Yes" : "No");
        }

        Boolean otherXmlExposed = getJsonBoolean("3DXMLExposed", null, jsonOtherObject);
        Boolean xmlExposed = getJsonBoolean("3DXMLExposed", null, jsonObject);
        if (xmlExposed != null && !Objects.equals(otherXmlExposed, xmlExposed)) {
            mql.append(" property \"3DXMLExposed\" value ").append(xmlExposed ? "TRUE" : "FALSE");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResultBuilder.add("3DXMLExposed", xmlExposed ? "Yes" : "No");
        } else if (otherXmlExposed != null) {
            jsonResultBuilder.add("3DXMLExposed", otherXmlExposed ? "Yes" : "No");
        }

        Boolean otherMandatory = getJsonBoolean("Mandatory", null, jsonOtherObject);
        Boolean mandatory = getJsonBoolean("Mandatory", null, jsonObject);
        if (mandatory != null && !Objects.equals(otherMandatory, mandatory)) {
            mql.append(" property \"Mandatory\" value \"").append(mandatory ? "Yes" : "No").append("\"");
            impacts.add(IPLMDictionaryJsonImpact.DATABASE_SCHEMA);
            jsonResultBuilder.add("Mandatory", mandatory ? "Yes" : "No");
        } else if (otherMandatory != null) {
            jsonResultBuilder.add("Mandatory", otherMandatory ? "Yes" : "No");
        }

        // The statement is always closed, so a comparison with no differences still emits the bare
        // escape modify attribute line ending in ";".
        mql.append(";").append(_newline);
        return impacts;
    }

    /**
     * Applies a partial update: each field's effective value is looked up across the request
     * jsonObject and the stored jsonOldObject and echoed, but an MQL clause is written only when
     * the request itself contains the key. Type and DMS status come from the stored object, and
     * mabProcess widens what may change for MultiValuated and range removals.
     */
    @Override
    public void generateMqlForJsonModify(JsonObjectBuilder jsonResultBuilder, StringBuilder mql, String saveType,
            JsonObject jsonOldObject, boolean mabProcess) throws Exception {
        JsonObject jsonObject = _jsonObject;
        String aggregatedName = _aggregator._name;

        mql.append("escape modify attribute ");
        String attributeName = _name;
        // Local with a named aggregator targets the qualified name, e.g. aggregator "Part" and
        // attribute "Mass" give "Part.Mass".
        if (aggregatedName != null && saveType.equals("Local")) {
                attributeName = aggregatedName + "." + attributeName;
        }
        mql.append("\"").append(escapeMQL(attributeName)).append("\"");

        // Nature must be present in the request and equal "Attribute"; a mismatch throws a plain
        // Exception rather than a bad request.
        String nature = getJsonString("Nature", null, jsonObject);
        if (nature.equals("Attribute") == false) {
            throw new Exception("<<generateMqlForJsonModify>> >>ERROR<< \"Nature\" field must be filled with \"Attribute\".");
        }
        jsonResultBuilder.add("Nature", nature);

        // Type is taken only from the stored object, so modify never changes it, and it decides
        // the MaxLength, Date default and Double branches below.
        String type = getJsonString("Type", null, jsonOldObject);
        jsonResultBuilder.add("Type", type);

        // MaxLength still requires type String and digits only; String.matches tests the whole
        // string, so the pattern without anchors behaves like the anchored one used on add.
        String maxLength = getJsonString("MaxLength", null, jsonObject, jsonOldObject);
        if (type.equals("String") && maxLength != null && maxLength.matches("[0-9]+")) {
            jsonResultBuilder.add("MaxLength", maxLength);
            if (jsonObject.containsKey("MaxLength")) {
                mql.append(" maxlength ").append(maxLength);
            }
        }

        String description = getJsonString("Description", null, jsonObject, jsonOldObject);
        if (description != null && !description.trim().isEmpty()) {
            if (jsonObject.containsKey("Description")) {
                mql.append(" description \"").append(escapeMQL(description)).append("\"");
            }
            jsonResultBuilder.add("Description", description);
        }

        // The stored DMS status, "" when absent, is echoed only when tracking is on but is used
        // unconditionally below: a non-empty status restricts range and ManipulationUnit changes.
        String dmsStatus = getJsonString("DMSStatus", "", jsonOldObject);
        if (dmsStatusEnabled()) {
            if (dmsStatus != null && !dmsStatus.trim().isEmpty()) {
                jsonResultBuilder.add("DMSStatus", dmsStatus);
            }
        }

        String iconName = getJsonString("IconName", null, jsonObject, jsonOldObject);
        if (iconName != null && !iconName.isEmpty()) {
            jsonResultBuilder.add("IconName", iconName);
            if (jsonObject.containsKey("IconName")) {
                mql.append(" property \"IPML.IconName\" value \"").append(escapeMQL(iconName)).append("\"");
            }
        }

        String iconName3D = getJsonString("3DIconName", null, jsonObject, jsonOldObject);
        if (iconName3D != null && !iconName3D.isEmpty()) {
            jsonResultBuilder.add("3DIconName", iconName3D);
            if (jsonObject.containsKey("3DIconName")) {
                mql.append(" property \"IPML.3DIconName\" value \"").append(escapeMQL(iconName3D)).append("\"");
            }
        }

        // Flags resolve to FALSE when neither side has them; a request carrying the key writes the
        // explicit on or off form, e.g. ResetOnClone false gives " !resetonclone ".
        Boolean resetonclone = getJsonBoolean("ResetOnClone", Boolean.FALSE, jsonObject, jsonOldObject);
        jsonResultBuilder.add("ResetOnClone", resetonclone ? "Yes" : "No");
        if (jsonObject.containsKey("ResetOnClone")) {
            if (resetonclone) {
                mql.append(" resetonclone ");
            } else {
                mql.append(" !resetonclone ");
            }
        }

        Boolean resetonrevision = getJsonBoolean("ResetOnRevision", Boolean.FALSE, jsonObject, jsonOldObject);
        jsonResultBuilder.add("ResetOnRevision", resetonrevision ? "Yes" : "No");
        if (jsonObject.containsKey("ResetOnRevision")) {
            if (resetonrevision) {
                mql.append(" resetonrevision ");
            } else {
                mql.append(" !resetonrevision ");
            }
        }

        Boolean resetonfork = getJsonBoolean("ResetOnFork", Boolean.FALSE, jsonObject, jsonOldObject);
        jsonResultBuilder.add("ResetOnFork", resetonfork ? "Yes" : "No");
        if (jsonObject.containsKey("ResetOnFork")) {
            if (resetonfork) {
                mql.append(" property ResetOnFork value Yes ");
            } else {
                mql.append(" property ResetOnFork value No ");
            }
        }

        Boolean multiline = getJsonBoolean("MultiLine", Boolean.FALSE, jsonObject, jsonOldObject);
        jsonResultBuilder.add("MultiLine", multiline ? "Yes" : "No");
        if (jsonObject.containsKey("MultiLine")) {
            if (multiline) {
                mql.append(" multiline ");
            } else {
                mql.append(" notmultiline ");
            }
        }

        JsonArray authorizedValuesJson = jsonObject.getJsonArray("AuthorizedValues");
        JsonArray otherAuthorizedValuesJson = jsonOldObject.getJsonArray("AuthorizedValues");
        // Ranges cannot be introduced on an attribute with a DMS status that had none before
        boolean rangeChangeAllowed = dmsStatus.isEmpty() ||
                                     (otherAuthorizedValuesJson != null && !otherAuthorizedValuesJson.isEmpty()) ||
                                     (authorizedValuesJson == null || authorizedValuesJson.isEmpty());
        // A failed gate raises no error: the request's range edits are ignored and the stored
        // range state is echoed by the else branch. Example: a non-empty stored status, no stored
        // values and a request of [A] leave HasRangeDefined as stored.
        if (jsonObject.containsKey("HasRangeDefined") && rangeChangeAllowed) {
            // Generate Range definitions
            JsonArray authorizedValuesBuilder = generateMqlForRangesModify(
                    mql,
                    authorizedValuesJson,
                    otherAuthorizedValuesJson,
                    getJsonBoolean("HasRangeDefined", Boolean.FALSE, jsonObject),
                    dmsStatus,
                    mabProcess);
            // HasRangeDefined is echoed from the outcome, not the request: if every value ends up
            // removed it is "No" even when the request asked for a range.
            jsonResultBuilder.add("HasRangeDefined", authorizedValuesBuilder.isEmpty() ? "No" : "Yes");
            if (!authorizedValuesBuilder.isEmpty()) {
                jsonResultBuilder.add("AuthorizedValues", authorizedValuesBuilder);
            }
        } else {
            Boolean hasRangeDefined = getJsonBoolean("HasRangeDefined", Boolean.FALSE, jsonOldObject) &&
                                      (otherAuthorizedValuesJson != null && !otherAuthorizedValuesJson.isEmpty());
            jsonResultBuilder.add("HasRangeDefined", hasRangeDefined ? "Yes" : "No");
            if (hasRangeDefined) {
                jsonResultBuilder.add("AuthorizedValues", otherAuthorizedValuesJson);
            }
        }

        // Outside a mab process only the stored MultiValuated is read, yet the multivalue or
        // !multivalue clause is still written whenever the request contains the key.
        boolean multivaluated = getJsonBoolean("MultiValuated", Boolean.FALSE, mabProcess ? jsonObject : null, jsonOldObject);
        jsonResultBuilder.add("MultiValuated", multivaluated ? "Yes" : "No");
        if (jsonObject.containsKey("MultiValuated")) {
            if (multivaluated) {
                mql.append(" multivalue ");
            } else {
                mql.append(" !multivalue ");
            }
        }

        // HasDefault resolves across both objects with TRUE as fallback and is forced false for
        // multi-valued attributes; !hasdefault is written only when the request itself carries
        // HasDefault. A request without Default keeps the stored one, and a requested but empty
        // Default clears a non-empty stored default with default "".
        boolean hasDefault = getJsonBoolean("HasDefault", Boolean.TRUE, jsonObject, jsonOldObject) && !multivaluated;
        String defaultValue = getJsonString("Default", null, jsonObject, jsonOldObject);
        String defaultValueOld = getJsonString("Default", null, jsonOldObject);

        if (multivaluated || !hasDefault) {
            jsonResultBuilder.add("HasDefault", "No");
            if (!multivaluated && !hasDefault && jsonObject.containsKey("HasDefault")) {
                mql.append(" !hasdefault ");
            }
        } else {
            if (!jsonObject.containsKey("Default")) {
                jsonResultBuilder.add("HasDefault", "Yes");
                if (defaultValueOld != null && !defaultValueOld.isEmpty()) {
                    jsonResultBuilder.add("Default", defaultValueOld);
                }
            } else {
                if (defaultValue == null || defaultValue.isEmpty()) {
                    jsonResultBuilder.add("HasDefault", "Yes");
                    if (defaultValueOld != null && !defaultValueOld.isEmpty()) {
                        mql.append(" default \"\"");
                    }
                } else {
                    // Date example: "86400" is one day after the epoch, 86400000 ms; a non-numeric
                    // value falls to the catch and writes an empty default instead.
                    if (type.equalsIgnoreCase("Date")) {
                        try {
                            long timeStamp = Integer.parseInt(defaultValue);
                            Date date = new Date(timeStamp * 1000);
                            String genericDate = DateFormatUtil.parseDateIntoGeneric(date);
                            mql.append(" default \"").append(escapeMQL(genericDate)).append("\"");
                            jsonResultBuilder.add("HasDefault", "Yes");
                            jsonResultBuilder.add("Default", defaultValue);
                        } catch (Exception e) {
                            jsonResultBuilder.add("HasDefault", "Yes");
                            mql.append(" default \"\"");
                        }
                    } else {
                        // Default value is quoted so that white spaces are kept
                        mql.append(" default "+"\""+escapeMQL(defaultValue)+"\"");
                        jsonResultBuilder.add("HasDefault", "Yes");
                        jsonResultBuilder.add("Default", defaultValue);
                    }
                }
            }
        }

        // Magnitude fields apply only to stored type "Double". Dimension is echoed but not written
        // here; ManipulationUnit is written only when the request carries it and the stored DMS
        // status is empty, and an empty string removes the property.
        if (type.equals("Double")) {
            String hasDimension = getJsonString("Dimension", null, jsonObject, jsonOldObject);
            String hasManipulationUnit = getJsonString("ManipulationUnit", null, jsonObject, jsonOldObject);
            Boolean hasMagnitude = getJsonBoolean("HasMagnitude", Boolean.FALSE, jsonObject, jsonOldObject) &&
                                   (hasDimension != null && !hasDimension.isEmpty());
            jsonResultBuilder.add("HasMagnitude", hasMagnitude ? "Yes" : "No");
            if (hasMagnitude) {
                jsonResultBuilder.add("Dimension", hasDimension);
            }
            if (hasMagnitude && hasManipulationUnit != null) { // allow empty to delete the manipulationUnit
                jsonResultBuilder.add("ManipulationUnit", hasManipulationUnit);
                if (jsonObject.containsKey("ManipulationUnit") && dmsStatus.isEmpty()) {
                    if (hasManipulationUnit.isEmpty()) {
                        mql.append(" remove property ManipulationUnit");
                    } else {
                        mql.append(" property ManipulationUnit value \"").append(escapeMQL(hasManipulationUnit)).append("\"");
                    }
                }
            }
        }

        // Protection resolves across both objects with "Free" as fallback and is echoed as given,
        // before normalization. MQL is written when the request names it or the stored object
        // lacks it, so the first modify of an attribute without stored protection writes "Free";
        // unknown values become a bad request.
        String protection = getJsonString("Protection", "Free", jsonObject, jsonOldObject);
        jsonResultBuilder.add("Protection", protection);
        if (jsonObject.containsKey("Protection") || !jsonOldObject.containsKey("Protection")) {
            try {
                protection = IPLMDictionaryAccessUtil.IPLMDictionaryProtection.fromString(protection).toString();
                mql.append(" property Protection value " ).append("\"").append(protection).append("\"");
            } catch (IllegalArgumentException e) {
                throw _dictionaryJson.badRequest("Unrecognized protection " + protection);
            }
        }

        // A null UIAccess skips both echo and MQL; unlike add, an empty string is echoed and, if
        // requested, written with !hidden.
        String uiAccess = getJsonString("UIAccess", null, jsonObject, jsonOldObject);
        if (uiAccess != null) {
            jsonResultBuilder.add("UIAccess", uiAccess);
            if (jsonObject.containsKey("UIAccess")) {
                mql.append(uiAccess.equalsIgnoreCase("None") ? " hidden " : " !hidden ");
                mql.append(" property \"IPML.CustoUserAccess\" value " ).append("\"").append(escapeMQL(uiAccess)).append("\"");
            }
        }

        // Unlike add and compare, no import check on the predicate is made here.
        String sixW = getJsonString("SixWPredicate", null, jsonObject, jsonOldObject);
        if (sixW != null && !sixW.isEmpty()) {
            jsonResultBuilder.add("SixWPredicate", sixW);
            if (jsonObject.containsKey("SixWPredicate")) {
                mql.append(" property \"IPML.SIXW\" value " ).append("\"").append(escapeMQL(sixW)).append("\"");
            }
        }

        // The remaining flags are echoed only when one of the two objects states them and written
        // only when the request does.
        Boolean indexation = getJsonBoolean("Indexation", null, jsonObject, jsonOldObject);
        if (indexation != null) {
            jsonResultBuilder.add("Indexation", indexation ? "Yes" : "No");
            if (jsonObject.containsKey("Indexation")) {
                if (indexation) {
                    mql.append(" property \"Indexation\" value TRUE");
                } else {
                    mql.append(" property \"Indexation\" value FALSE");
                }
            }
        }

        Boolean v6Exportable = getJsonBoolean("V6Exportable", null, jsonObject, jsonOldObject);
        if (v6Exportable != null) {
            jsonResultBuilder.add("V6Exportable", v6Exportable ? "Yes" : "No");
            if (jsonObject.containsKey("V6Exportable")) {
                if (v6Exportable) {
                    mql.append(" property \"IPML.V6Exportable\" value TRUE");
                } else {
                    mql.append(" property \"IPML.V6Exportable\" value FALSE");
                }
            }
        }

        Boolean xmlExposed = getJsonBoolean("3DXMLExposed", null, jsonObject, jsonOldObject);
        if (xmlExposed != null) {
            jsonResultBuilder.add("3DXMLExposed", xmlExposed ? "Yes" : "No");
            if (jsonObject.containsKey("3DXMLExposed")) {
                if (xmlExposed) {
                    mql.append(" property \"3DXMLExposed\" value TRUE");
                } else {
                    mql.append(" property \"3DXMLExposed\" value FALSE");
                }
            }
        }

        Boolean mandatory = getJsonBoolean("Mandatory", null, jsonObject, jsonOldObject);
        if (mandatory != null) {
            jsonResultBuilder.add("Mandatory", mandatory ? "Yes" : "No");
            if (jsonObject.containsKey("Mandatory")) {
                if (mandatory) {
                    mql.append(" property \"Mandatory\" value \"Yes\"");
                } else {
                    mql.append(" property \"Mandatory\" value \"No\"");
                }
            }
        }

        // Closes the single modify statement, which may carry no clauses when the request only
        // restates the name and Nature.
        mql.append(";").append(_newline);
    }

    /**
     * Reconciles requested range rules against the stored values, appending add and remove clauses
     * and returning the values that remain. Each requested entry is a plain value or
     * "operation:value". Example: stored [A, B, C], request [A, remove:B, drop:C, add:D, E], flag
     * true, empty status, mabProcess true: B and C are removed, D is added, E is ignored, result
     * [A, D].
     */
    private JsonArray generateMqlForRangesModify(
            StringBuilder mql,
            JsonArray rangesJson,
            JsonArray otherRangesJson,
            boolean isHasRangeDefined,
            String dmsStatus,
            boolean mabProcess)
            throws Exception {
        JsonArrayBuilder authorizedValuesBuilder = jsonFactory().createArrayBuilder();
        // The map keeps request order and maps each value to its operation, with "unset" for plain
        // entries; a later entry for the same value replaces the earlier operation.
        Map<String, String> ranges = new LinkedHashMap<>();

        // Prepare rules table to manage differences: "operation:value" or plain value
        if (rangesJson != null) {
            for (JsonValue value : rangesJson) {
                if (value.getValueType() == JsonValue.ValueType.NUMBER && ((JsonNumber) value).isIntegral()) {
                    ranges.put(Long.toString(((JsonNumber) value).longValue()), "unset");
                }
                if (value.getValueType() == JsonValue.ValueType.STRING) {
                    // split with limit 2 cuts at the first colon only: "add:x:y" gives operation
                    // "add" and value "x:y", and any string with a colon is read this way, so
                    // "10:30" gives operation "10" and value "30".
                    String[] rangeSplit = ((JsonString) value).getString().split(":", 2);
                    if (rangeSplit.length == 1) {
                        ranges.put(rangeSplit[0], "unset");
                    }
                    if (rangeSplit.length == 2) {
                        ranges.put(rangeSplit[1], rangeSplit[0]);
                    }
                }
            }
        }

        // Each stored value is looked up and removed from the map, so afterwards the map holds
        // only requested values that are not yet stored.
        for (JsonValue otherValue : (otherRangesJson != null) ? otherRangesJson : Collections
                .<JsonValue> emptyList()) {
            String range = null;
            if (otherValue.getValueType() == JsonValue.ValueType.NUMBER && ((JsonNumber) otherValue).isIntegral()) {
                range = Long.toString(((JsonNumber) otherValue).longValue());
            }
            if (otherValue.getValueType() == JsonValue.ValueType.STRING) {
                range = ((JsonString)otherValue).getString();
            }

            // Apply the operation requested for each existing range value
            switch (String.valueOf(ranges.remove(range))) {
            // remove takes effect only in a mab process and only when the range is being turned
            // off or the stored status is empty; otherwise the value is kept.
            case "remove":
                if ((!isHasRangeDefined || dmsStatus.isEmpty()) && mabProcess) {
                    mql.append(" remove range value \"").append(escapeMQL(range)).append("\"");
                } else {
                    authorizedValuesBuilder.add(range);
                }
                break;

            // drop removes the value whatever the flag, status or process.
            case "drop":
                mql.append(" remove range value \"").append(escapeMQL(range)).append("\"");
                break;

            // Unmentioned or plain stored values are kept while the range stays on and removed
            // when HasRangeDefined is false, so turning the flag off clears the stored list.
            default:
                if (isHasRangeDefined) {
                    authorizedValuesBuilder.add(range);
                } else {
                    mql.append(" remove range value \"").append(escapeMQL(range)).append("\"");
                }
            }
        }

        // Additions happen only with the flag on; leftover entries marked "unset" or with an
        // unknown operation are skipped by continue, so a new value needs an add, addFirst or
        // append prefix.
        if (isHasRangeDefined) {
            for (Map.Entry<String, String> toAdd : ranges.entrySet()) {
                String value = toAdd.getKey();

                switch (toAdd.getValue()) {
                case "addFirst":
                case "add":
                    // add and addFirst are refused when the stored list is empty and either this
                    // is not a mab process or the stored DMS status is non-empty; append bypasses
                    // both checks.
                    if (!mabProcess && ((otherRangesJson == null) || otherRangesJson.isEmpty())) {
                        throw _dictionaryJson.badRequest(">>ERROR<< Attribute'[" + _name + "]': Ranges cannot be added when an instance object is created.\n");
                    }
                    if (!dmsStatus.isEmpty() && (otherRangesJson == null || otherRangesJson.isEmpty())) {
                        throw _dictionaryJson.badRequest(">>ERROR<< Attribute'[" + _name + "]': Ranges cannot be defined on exported attributes.\n");
                    }
                    break;
                case "append":
                    break;
                default:
                    continue;
                }
                mql.append(" add range value \"").append(escapeMQL(value)).append("\"");
                authorizedValuesBuilder.add(value);
            }
        }

        // The returned array lists kept stored values first, then added ones, and the caller uses
        // its emptiness to decide HasRangeDefined.
        return authorizedValuesBuilder.build();
    }

    /**
     * Normalizes a range entry for comparison: integral numbers become decimal text, e.g. 7 gives
     * "7", and every other value is read as a JSON string.
     */
    private static String rangeValueString(JsonValue value) {
        if (value.getValueType() == JsonValue.ValueType.NUMBER && ((JsonNumber) value).isIntegral()) {
            return Long.toString(((JsonNumber) value).longValue());
        }
        return ((JsonString) value).getString();
    }
}
