/*
 * Stand-in for the search-index configuration API (com.matrixone.search.index.ConfigModeler): edits the custom part of
 * the index configuration (config.xml): business-object and relationship types, the field groups they use, the fields
 * of each group, and the attributes of all of these. It starts from the custom configuration committed in the ENOVIA
 * store, and commitCustomToDB stores it back there, as the JSON content of page SearchIndexCustomConfig.json:
 * {"<entry>": {"<attribute>": "<value>", ...}, ...} where an entry is BOTYPE|scope|type, BOTYPEFIELD|scope|group or
 * BOFIELD|scope|group|field (RELTYPE, RELTYPEFIELD and RELFIELD for relationships). commit also updates the index model,
 * one commit at a time: its status is the JSON content of page SearchIndexModelStatus.json.
 */
package com.matrixone.search.index;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import matrix.db.Context;
import matrix.util.MatrixException;

public class ConfigModeler {
	private static final String CONFIG_PAGE = "SearchIndexCustomConfig.json";
	private static final String STATUS_PAGE = "SearchIndexModelStatus.json";

	private final Map<String, Map<String, String>> _entries = new TreeMap<>();
	private boolean _modified;
	private String _reason = "";
	private String _user = "";

	public ConfigModeler(Context context) throws MatrixException {
		IndexUpdateHelper.readJsonPage(context, CONFIG_PAGE).forEach((entry, attributes) -> {
			Map<String, String> map = new TreeMap<>();
			attributes.asJsonObject().forEach((name, value) -> map.put(name, ((JsonString) value).getString()));
			_entries.put(entry, map);
		});
	}

	public boolean addBOType(String app, String typeName, String keyField, String image) {
		return addBOType(app, typeName, keyField, image, null);
	}

	public boolean addBOType(String app, String typeName, String keyField, String image, String attribute) {
		return add("BOTYPE|" + app + "|" + typeName, "keyfield", keyField, "image", image, "attribute", attribute);
	}

	public boolean addRELType(String app, String typeName, String keyField, String image) {
		return addRELType(app, typeName, keyField, image, null);
	}

	public boolean addRELType(String app, String typeName, String keyField, String image, String attribute) {
		return add("RELTYPE|" + app + "|" + typeName, "keyfield", keyField, "image", image, "attribute", attribute);
	}

	public boolean setBOTYPEAttribute(String app, String boType, String attribute, String value) {
		return set("BOTYPE|" + app + "|" + boType, attribute, value);
	}

	public boolean setRELTYPEAttribute(String app, String rel, String attribute, String value) {
		return set("RELTYPE|" + app + "|" + rel, attribute, value);
	}

	public boolean addBOTypeField(String app, String typeName, String aliasName) {
		return addBOTypeField(app, typeName, aliasName, null);
	}

	public boolean addBOTypeField(String app, String typeName, String aliasName, String field) {
		return add("BOTYPEFIELD|" + app + "|" + typeName, "alias", aliasName, "field", field);
	}

	public boolean addRELTypeField(String app, String tag, String typeName) {
		return addRELTypeField(app, tag, typeName, null);
	}

	public boolean addRELTypeField(String app, String tag, String typeName, String field) {
		return add("RELTYPEFIELD|" + app + "|" + tag, "type", typeName, "field", field);
	}

	public boolean addBOField(String app, String typeName, String aliasName, String aLabel, String dataType,
			boolean includeInGrammar) {
		return addBOField(app, typeName, aliasName, aLabel, dataType, includeInGrammar, null);
	}

	public boolean addBOField(String app, String typeName, String aliasName, String aLabel, String dataType,
			boolean includeInGrammar, String standardName) {
		return add("BOFIELD|" + app + "|" + typeName + "|" + aliasName, "label", aLabel, "datatype", dataType,
				"includeingrammar", Boolean.toString(includeInGrammar), "standardname", standardName);
	}

	public boolean addRELField(String app, String typeName, String aliasName, String aLabel, String dataType,
			boolean includeInGrammar) {
		return addRELField(app, typeName, aliasName, aLabel, dataType, includeInGrammar, null);
	}

	public boolean addRELField(String app, String typeName, String aliasName, String aLabel, String dataType,
			boolean includeInGrammar, String standardName) {
		return add("RELFIELD|" + app + "|" + typeName + "|" + aliasName, "label", aLabel, "datatype", dataType,
				"includeingrammar", Boolean.toString(includeInGrammar), "standardname", standardName);
	}

	public boolean setBOFieldAttribute(String app, String boType, String fieldName, String attribute, String value) {
		return set("BOFIELD|" + app + "|" + boType + "|" + fieldName, attribute, value);
	}

	public boolean setRELFieldAttribute(String app, String boType, String fieldName, String attribute, String value) {
		return set("RELFIELD|" + app + "|" + boType + "|" + fieldName, attribute, value);
	}

	/** The type (custom or not) uses the field group tag too. */
	public boolean addFieldsToBOType(String scope, String typeName, String tag) throws MatrixException {
		return addFields("BOTYPE|" + scope + "|" + typeName, tag);
	}

	public boolean addFieldsToRELType(String scope, String typeName, String tag) throws MatrixException {
		return addFields("RELTYPE|" + scope + "|" + typeName, tag);
	}

	public boolean removeBOType(String scope, String typeName) {
		return remove("BOTYPE|" + scope + "|" + typeName);
	}

	public boolean removeRELType(String scope, String typeName) {
		return remove("RELTYPE|" + scope + "|" + typeName);
	}

	/** Removes the field group and its fields, and the group from the types that use it. */
	public boolean removeBOTypeFields(String scope, String typeName) {
		return removeFields("BO", scope, typeName);
	}

	public boolean removeRELTypeFields(String scope, String typeName) {
		return removeFields("REL", scope, typeName);
	}

	public boolean removeBOField(String scope, String typeName, String fieldAlias) {
		return remove("BOFIELD|" + scope + "|" + typeName + "|" + fieldAlias);
	}

	public boolean removeRELField(String scope, String typeName, String fieldAlias) {
		return remove("RELFIELD|" + scope + "|" + typeName + "|" + fieldAlias);
	}

	/** Stores the custom configuration in the store; false (not run) when nothing changed and it is not forced. */
	public boolean commitCustomToDB(Context context, boolean isForced) throws MatrixException {
		if (!_modified && !isForced)
			return false;
		JsonObjectBuilder content = Json.createObjectBuilder();
		_entries.forEach((entry, attributes) -> content.add(entry, Json.createObjectBuilder(Map.<String, Object>copyOf(attributes))));
		IndexUpdateHelper.writeJsonPage(context, CONFIG_PAGE, content.build());
		_modified = false;
		return true;
	}

	public void setReason(String reason) {
		_reason = reason == null ? "" : reason;
	}

	public void setUser(String user) {
		_user = user == null ? "" : user;
	}

	/** Stores the custom configuration and updates the index model with it, unless another commit is on going. */
	public void commit(Context context) throws MatrixException {
		synchronized (ConfigModeler.class) {
			JsonObject status = getIndexModelStatus(context);
			if ("OnGoing".equals(status.getString("status", "")))
				throw new SetConfigLockException("The index model is being updated by " + status.getString("user", "?"));
			writeStatus(context, "OnGoing");
		}
		String status = "Failed";
		try {
			commitCustomToDB(context, true);
			status = "Ended";
		} finally {
			writeStatus(context, status);
		}
	}

	/** {status: OnGoing|Ended|Failed, reason, user, timestamp}, empty if the index model was never updated. */
	public static JsonObject getIndexModelStatus(Context context) throws MatrixException {
		return IndexUpdateHelper.readJsonPage(context, STATUS_PAGE);
	}

	private void writeStatus(Context context, String status) throws MatrixException {
		IndexUpdateHelper.writeJsonPage(context, STATUS_PAGE, Json.createObjectBuilder().add("status", status)
				.add("reason", _reason).add("user", _user).add("timestamp", System.currentTimeMillis()).build());
	}

	/** Creates the entry if needed and sets the attributes given as name, value pairs (null values are skipped). */
	private boolean add(String entry, String... attributes) {
		Map<String, String> map = _entries.computeIfAbsent(entry, e -> new TreeMap<>());
		for (int i = 0; i < attributes.length; i += 2)
			if (attributes[i + 1] != null)
				map.put(attributes[i], attributes[i + 1]);
		_modified = true;
		return true;
	}

	private boolean set(String entry, String attribute, String value) {
		Map<String, String> map = _entries.get(entry);
		if (map == null || value == null)
			return false;
		map.put(attribute, value);
		_modified = true;
		return true;
	}

	private boolean remove(String entry) {
		boolean removed = _entries.remove(entry) != null;
		_modified |= removed;
		return removed;
	}

	private boolean addFields(String entry, String tag) {
		Set<String> tags = fields(_entries.get(entry));
		tags.add(tag);
		return add(entry, "fields", String.join(",", tags));
	}

	private boolean removeFields(String kind, String scope, String group) {
		boolean removed = remove(kind + "TYPEFIELD|" + scope + "|" + group);
		removed |= _entries.keySet().removeIf(entry -> entry.startsWith(kind + "FIELD|" + scope + "|" + group + "|"));
		for (Map.Entry<String, Map<String, String>> entry : _entries.entrySet()) {
			Set<String> tags = fields(entry.getValue());
			if (entry.getKey().startsWith(kind + "TYPE|" + scope + "|") && tags.remove(group)) {
				if (tags.isEmpty())
					entry.getValue().remove("fields");
				else
					entry.getValue().put("fields", String.join(",", tags));
				removed = true;
			}
		}
		_modified |= removed;
		return removed;
	}

	private static Set<String> fields(Map<String, String> attributes) {
		String fields = attributes == null ? null : attributes.get("fields");
		Set<String> tags = new LinkedHashSet<>();
		if (fields != null && !fields.isEmpty())
			tags.addAll(Arrays.asList(fields.split(",")));
		return tags;
	}
}
