/*
 * Walks the sections of a dictionary JSON document and calls one visit method per entity, then
 * done to produce a result. dispatch visits Packages, Types, Relationships, Interfaces and
 * UniqueKeys in that fixed order, each section sorted parent-first. The static factories return
 * visitors that wrap a downstream visitor: computeScopes collects the type and relationship scopes
 * that interfaces inherit, splitPackages and filterPackages route entities by package, visitOnly
 * forwards visits but returns null from done, and dictionaryGenerator rebuilds a dictionary
 * document. extractPackages chains dispatch, a package filter and a generator to cut a dictionary
 * down to chosen packages.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

public interface IPLMDictionaryJsonVisitor<T> {

	/**
	 * Every visit method defaults to doing nothing, so an implementation overrides only the
	 * sections it needs; only done must be written.
	 */
	public default void visitPackage(String name, JsonObject jNew) {
	}

	public default void visitType(String name, JsonObject jNew) {
	}

	public default void visitInterface(String name, JsonObject jNew) {
	}

	public default void visitRelationship(String name, JsonObject jNew) {
	}

	public default void visitUniqueKey(String name, JsonObject jNew) {
	}

	public T done(String jsonTimeStamp);

	public static <T> T dispatch(String jsonTimeStamp, JsonObject json, IPLMDictionaryJsonVisitor<T> visitor)
			throws IPLMDictionaryJsonException {
		{
			// Without a Dictionary key nothing is visited, but done is still called.
			if (json.containsKey("Dictionary")) {
				{
					JsonObject jPackages = json.getJsonObject("Dictionary").getJsonObject("Packages");
					if (jPackages != null)
						topologicalSort(jPackages, visitor::visitPackage);
				}
				{
					// Types and Relationships are visited before Interfaces. This lets a
					// scope-computing visitor record every parent link before it prunes interface
					// scopes.
					JsonObject jTypes = json.getJsonObject("Dictionary").getJsonObject("Types");
					if (jTypes != null)
						topologicalSort(jTypes, visitor::visitType);
				}
				{
					JsonObject jRelationship = json.getJsonObject("Dictionary").getJsonObject("Relationships");
					if (jRelationship != null)
						topologicalSort(jRelationship, visitor::visitRelationship);
				}
				{
					JsonObject jInterfaces = json.getJsonObject("Dictionary").getJsonObject("Interfaces");
					if (jInterfaces != null)
						topologicalSort(jInterfaces, visitor::visitInterface);
				}
				{
					JsonObject jUniqueKeys = json.getJsonObject("Dictionary").getJsonObject("UniqueKeys");
					if (jUniqueKeys != null)
						topologicalSort(jUniqueKeys, visitor::visitUniqueKey);
				}

			}
		}
		{
			// An explicit timestamp argument wins over the document's own JsonTimeStamp.
			if (jsonTimeStamp == null && json.containsKey("JsonTimeStamp"))
				jsonTimeStamp = json.getString("JsonTimeStamp");
		}

		return visitor.done(jsonTimeStamp);

	}

	// Visits entities so that a parent always comes before its children, then by name.
	private static void topologicalSort(JsonObject entities, BiConsumer<String, JsonObject> consumer) {
		// Entities are looked up as parents by their Parent name used as a key of this same
		// object.
		if (entities != null) {
			entities.entrySet().stream().sorted(Comparator.comparing(e -> (JsonObject) e.getValue(), new Comparator<JsonObject>() {

				@Override
				public int compare(JsonObject left, JsonObject right) {
					String name1 = IPLMDictionaryJsonObject.getJsonString("Name", "", left);
					String parent1 = IPLMDictionaryJsonObject.getJsonString("Parent", "", left);
					String name2 = IPLMDictionaryJsonObject.getJsonString("Name", "", right);
					String parent2 = IPLMDictionaryJsonObject.getJsonString("Parent", "", right);

					// For example, with A having no parent and B and C both having parent A: A
					// before B gives -1 here. For B and C, their parents compare as equal, so the
					// result falls back to "B".compareTo("C").
					if (name1.equals(parent2))
						return -1;

					if (name2.equals(parent1))
						return 1;

					JsonObject leftParent = entities.getJsonObject(parent1);
					JsonObject rightParent = entities.getJsonObject(parent2);
					// An entity whose parent is in this section sorts after one whose parent is
					// not.
					if (leftParent != null && rightParent == null)
						return 1;
					else if (leftParent == null && rightParent != null)
						return -1;

					// When both have parents here, the order of the parents decides, and ties fall
					// back to the Name order.
					int result = (leftParent != null && rightParent != null) ? compare(leftParent, rightParent) : 0;
					return (result == 0) ? name1.compareTo(name2) : result;
				}
			})).forEachOrdered(e -> consumer.accept(e.getKey(), (JsonObject) e.getValue()));
		}
	}

	public static <T> IPLMDictionaryJsonVisitor<T> computeScopes(final JsonBuilderFactory jsonFactory,
			boolean cleanScope, IPLMDictionaryJsonVisitor<T> nextVisitor) {
		// Uses a fresh, unreachable map, so the caller sees scopes only through the InheritedScope
		// arrays added to interfaces.
		return computeScopeClosure(new HashMap<>(), jsonFactory, cleanScope, nextVisitor);
	}

	public static <T> IPLMDictionaryJsonVisitor<Map<String, Set<String>>> computeScopes(boolean cleanScope) {
		// The visitor passed on does nothing and returns this map from done. With a null factory,
		// interfaces are not rebuilt.
		final HashMap<String, Set<String>> scopes = new HashMap<>();
		return computeScopeClosure(scopes, null, cleanScope, new IPLMDictionaryJsonVisitor<Map<String, Set<String>>>() {

			@Override
			public Map<String, Set<String>> done(String jsonTimeStamp) {
				return scopes;
			}

		});
	}

	private static <T> IPLMDictionaryJsonVisitor<T> computeScopeClosure(final Map<String, Set<String>> scopes,
			JsonBuilderFactory jsonFactory, boolean cleanScope, IPLMDictionaryJsonVisitor<T> visitor) {
		return new IPLMDictionaryJsonVisitor<T>() {
			// Keyed by scope prefix plus entity name, so "ScopeTypes" and "Part" give
			// "ScopeTypesPart". A value is null when the entity has no Parent.
			final HashMap<String, String> parents = new HashMap<>();

			final void recordParent(String scope, String name, JsonObject entity) {
				String parent = IPLMDictionaryJsonObject.getJsonString("Parent", null, entity);
				parents.put(scope + name, parent);
			}

			final Set<String> recordInterface(String scope, String name, JsonObject entity) {
				// The returned set is the one stored in scopes, under a key such as
				// "ScopeTypesInterface.Ext". A child interface visited later copies it from here.
				Set<String> partial = scopes.computeIfAbsent(scope + "Interface." + name, k -> new HashSet<>());
				{
					String parent = IPLMDictionaryJsonObject.getJsonString("Parent", null, entity);
					// The parent interface's set exists only if that parent was visited earlier,
					// which the parent-first sort provides. A missing parent contributes nothing.
					partial.addAll(scopes.getOrDefault(scope + "Interface." + parent, Collections.emptySet()));
				}
				JsonArray values = entity.getJsonArray(scope);
				if (values != null) {
					values.stream().map(JsonString.class::cast).map(JsonString::getString).forEach(partial::add);
				}
				if (cleanScope) {
					// Drop entries whose ancestor is already in the scope
					for (Iterator<String> it = partial.iterator(); it.hasNext();) {
						String next = it.next();
						// Climbs the recorded parent chain until it reaches a null or blank
						// parent. With {Base, Derived} where Derived's parent is Base, Derived is
						// removed and {Base} remains.
						while ((next = parents.get(scope + next)) != null && !next.isBlank()) {
							if (partial.contains(next)) {
								it.remove();
								break;
							}
						}
					}
				}
				return partial;
			}

			@Override
			public final void visitPackage(String name, JsonObject jNew) {
				visitor.visitPackage(name, jNew);

			}

			@Override
			public final void visitType(String name, JsonObject jNew) {
				recordParent("ScopeTypes", name, jNew);
				visitor.visitType(name, jNew);
			}

			@Override
			public final void visitRelationship(String name, JsonObject jNew) {
				recordParent("ScopeRelationships", name, jNew);
				visitor.visitRelationship(name, jNew);
			}

			@Override
			public final void visitInterface(String name, JsonObject jNew) {
				// Computed once for types and once for relationships, each read from the
				// interface's array named after the scope.
				final Set<String> partialTypes = recordInterface("ScopeTypes", name, jNew);
				final Set<String> partialRelationships = recordInterface("ScopeRelationships", name, jNew);
				if (jsonFactory == null) {
					visitor.visitInterface(name, jNew);
				} else {
					// The copied object gains the two inherited arrays; an existing key of the
					// same name would be replaced.
					final JsonObjectBuilder b = jsonFactory.createObjectBuilder(jNew)
							.add("InheritedScopeTypes",
									jsonFactory.createArrayBuilder(partialTypes))
							.add("InheritedScopeRelationships",
									jsonFactory.createArrayBuilder(partialRelationships));
					visitor.visitInterface(name, b.build());
				}
			}

			@Override
			public final void visitUniqueKey(String name, JsonObject jNew) {
				visitor.visitUniqueKey(name, jNew);
			}

			@Override
			public final T done(String jsonTimeStamp) {
				return visitor.done(jsonTimeStamp);
			}
		};
	}

	public static JsonObject extractPackages(JsonBuilderFactory jsonFactory, JsonObject dictionary,
			Collection<String> packages) throws IPLMDictionaryJsonException {
		// A null or empty package list returns the input unchanged. Otherwise the result is
		// wrapped in a top-level "Dictionary" object.
		if (packages == null || packages.isEmpty())
			return dictionary;
		JsonObjectBuilder extractedPackages = dispatch(null, dictionary, filterPackages(packages, dictionaryGenerator(jsonFactory, true)));
		return extractedPackages.build();
	}

	public static <T> IPLMDictionaryJsonVisitor<T> splitPackages(final Collection<String> packages,
			IPLMDictionaryJsonVisitor<?> visitorOk, IPLMDictionaryJsonVisitor<?> visitorKo,
			final IPLMDictionaryJsonVisitor<T> visitor) {
		return new IPLMDictionaryJsonVisitor<T>() {

			@Override
			public void visitPackage(String name, JsonObject jNew) {
				// A null or empty list sends everything to visitorOk. Packages match by their own
				// name, and every other entity matches by its Package field.
				if (packages == null || packages.isEmpty() || packages.contains(name)) {
					if (visitorOk != null)
						visitorOk.visitPackage(name, jNew);
				} else {
					if (visitorKo != null)
						visitorKo.visitPackage(name, jNew);
				}
			}

			@Override
			public void visitType(String name, JsonObject jNew) {
				// JsonObject.getString throws NullPointerException when an entity has no Package.
				if (packages == null || packages.isEmpty() || packages.contains(jNew.getString("Package"))) {
					if (visitorOk != null)
						visitorOk.visitType(name, jNew);
				} else {
					if (visitorKo != null)
						visitorKo.visitType(name, jNew);
				}
			}

			@Override
			public void visitInterface(String name, JsonObject jNew) {
				if (packages == null || packages.isEmpty() || packages.contains(jNew.getString("Package"))) {
					if (visitorOk != null)
						visitorOk.visitInterface(name, jNew);
				} else {
					if (visitorKo != null)
						visitorKo.visitInterface(name, jNew);
				}
			}

			@Override
			public void visitRelationship(String name, JsonObject jNew) {
				if (packages == null || packages.isEmpty() || packages.contains(jNew.getString("Package"))) {
					if (visitorOk != null)
						visitorOk.visitRelationship(name, jNew);
				} else {
					if (visitorKo != null)
						visitorKo.visitRelationship(name, jNew);
				}
			}

			@Override
			public void visitUniqueKey(String name, JsonObject jNew) {
				if (packages == null || packages.isEmpty() || packages.contains(jNew.getString("Package"))) {
					if (visitorOk != null)
						visitorOk.visitUniqueKey(name, jNew);
				} else {
					if (visitorKo != null)
						visitorKo.visitUniqueKey(name, jNew);
				}
			}

			@Override
			public T done(String jsonTimeStamp) {
				// Only the final visitor's done runs; visitorOk and visitorKo never receive done.
				return visitor.done(jsonTimeStamp);
			}

		};
	}

	public static <T> IPLMDictionaryJsonVisitor<T> filterPackages(final Collection<String> packages,
			IPLMDictionaryJsonVisitor<T> visitor) {
		// Entities outside the list are dropped, because the reject visitor is null.
		return splitPackages(packages, visitor, null, visitor);
	}

	public static <T> IPLMDictionaryJsonVisitor<T> visitOnly(IPLMDictionaryJsonVisitor<T> nextVisitor) {
		return new IPLMDictionaryJsonVisitor<T>() {
			@Override
			public void visitPackage(String name, JsonObject jNew) {
				nextVisitor.visitPackage(name, jNew);
			}

			@Override
			public void visitType(String name, JsonObject jNew) {
				nextVisitor.visitType(name, jNew);
			}

			@Override
			public void visitInterface(String name, JsonObject jNew) {
				nextVisitor.visitInterface(name, jNew);
			}

			@Override
			public void visitRelationship(String name, JsonObject jNew) {
				nextVisitor.visitRelationship(name, jNew);
			}

			@Override
			public void visitUniqueKey(String name, JsonObject jNew) {
				nextVisitor.visitUniqueKey(name, jNew);
			}

			@Override
			public T done(String jsonTimeStamp) {
				// Always null, and nextVisitor's done is never called.
				return null;
			}
		};

	}

	public static String getCurrentLastModified() {
		// Current time as epoch milliseconds, in decimal text.
		return String.valueOf(new Date().getTime());
	}

	public static IPLMDictionaryJsonVisitor<JsonObjectBuilder> dictionaryGenerator(final JsonBuilderFactory jsonFactory,
			final boolean full) {
		if (jsonFactory == null)
			return dictionaryGenerator(Json.createBuilderFactory(Collections.emptyMap()), full);
		return new IPLMDictionaryJsonVisitor<JsonObjectBuilder>() {
			final JsonObjectBuilder jPackagesBuilder = jsonFactory.createObjectBuilder();
			final JsonObjectBuilder jTypesBuilder = jsonFactory.createObjectBuilder();
			final JsonObjectBuilder jRelationshipsBuilder = jsonFactory.createObjectBuilder();
			final JsonObjectBuilder jInterfacesBuilder = jsonFactory.createObjectBuilder();
			final JsonObjectBuilder jUniqueKeysBuilder = jsonFactory.createObjectBuilder();

			@Override
			public void visitPackage(String name, JsonObject jNew) {
				// A repeated name replaces the earlier entry, so the last one visited wins.
				jPackagesBuilder.add(name, jNew);
			}

			@Override
			public void visitType(String name, JsonObject jNew) {
				jTypesBuilder.add(name, jNew);
			}

			@Override
			public void visitInterface(String name, JsonObject jNew) {
				jInterfacesBuilder.add(name, jNew);
			}

			@Override
			public void visitRelationship(String name, JsonObject jNew) {
				jRelationshipsBuilder.add(name, jNew);
			}

			@Override
			public void visitUniqueKey(String name, JsonObject jNew) {
				jUniqueKeysBuilder.add(name, jNew);
			}

			@Override
			public JsonObjectBuilder done(String jsonTimeStamp) {
				final JsonObjectBuilder jDictionaryBuilder = jsonFactory.createObjectBuilder();
				{
					final JsonObject jPackages = jPackagesBuilder.build();
					// Packages appears only when non-empty. The four other sections are always
					// written, even when empty.
					if (!jPackages.isEmpty())
						jDictionaryBuilder.add("Packages", jPackages);
				}
				jDictionaryBuilder.add("Types", jTypesBuilder);
				jDictionaryBuilder.add("Relationships", jRelationshipsBuilder);
				jDictionaryBuilder.add("Interfaces", jInterfacesBuilder);
				jDictionaryBuilder.add("UniqueKeys", jUniqueKeysBuilder);
				// The timestamp goes inside the dictionary object, not beside "Dictionary" at the
				// top level.
				if (jsonTimeStamp != null)
					jDictionaryBuilder.add("JsonTimeStamp", jsonTimeStamp);

				// With full false the bare dictionary builder is returned. With full true it is
				// wrapped under the "Dictionary" key, the shape dispatch reads.
				if (!full)
					return jDictionaryBuilder;
				final JsonObjectBuilder result = jsonFactory.createObjectBuilder();
				result.add("Dictionary", jDictionaryBuilder);
				return result;
			}
		};
	}
}
