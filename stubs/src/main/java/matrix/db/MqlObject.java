/*
 * Stand-in for the ENOVIA server (not part of the ADK's API): one object of the in-memory store, an admin object
 * (type, relationship, interface, attribute, package, program, page, ...) or a business object / connection.
 * Every feature is a named list of strings ("derived", "attribute", "range", "member", ...); properties are kept apart.
 */
package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MqlObject {
	/** A property: its value, and the admin object it points to ("to KIND NAME"), if any. */
	static final class Property {
		String value;
		String toKind;
		String toName;

		Property(String value, String toKind, String toName) {
			this.value = value;
			this.toKind = toKind;
			this.toName = toName;
		}
	}

	final String kind;
	final String name;
	final Map<String, List<String>> features = new LinkedHashMap<>();
	final Map<String, Property> properties = new LinkedHashMap<>();

	MqlObject(String kind, String name) {
		this.kind = kind;
		this.name = name;
	}

	List<String> list(String feature) {
		List<String> values = features.get(feature);
		return values == null ? List.of() : values;
	}

	String get(String feature) {
		List<String> values = features.get(feature);
		return values == null || values.isEmpty() ? "" : values.get(0);
	}

	boolean is(String feature) {
		return "TRUE".equalsIgnoreCase(get(feature));
	}

	void set(String feature, String value) {
		List<String> values = new ArrayList<>();
		values.add(value);
		features.put(feature, values);
	}

	void add(String feature, String value) {
		List<String> values = features.computeIfAbsent(feature, k -> new ArrayList<>());
		if (!values.contains(value))
			values.add(value);
	}

	void remove(String feature, String value) {
		List<String> values = features.get(feature);
		if (values != null)
			values.remove(value);
	}

	MqlObject copy() {
		MqlObject c = new MqlObject(kind, name);
		features.forEach((k, v) -> c.features.put(k, new ArrayList<>(v)));
		properties.forEach((k, p) -> c.properties.put(k, new Property(p.value, p.toKind, p.toName)));
		return c;
	}
}
