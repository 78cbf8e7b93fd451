/*
 * Tracks which admin objects a dictionary change touches, as a sorted map from dotted keys such as
 * "Type.Part" or "Attribute.Part.Color" to an EnumSet of impact kinds. Static helpers merge such
 * maps, select the keys under a nature/name prefix that carry any requested impact, expose them as
 * a live read-only set, estimate an affected line count from per-object populations, and convert
 * impact and population maps to and from JSON objects. Every query goes through
 * extractAdminObjects, whose subMap view reflects later changes to the backing map.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;
import java.util.function.LongBinaryOperator;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum IPLMDictionaryJsonImpact {
	DATABASE_SCHEMA,
	INDEX_SCHEMA,
	DATABASE_UPGRADE,
	INDEX_UPGRADE,
	ATTRGROUP_UPGRADE,
	ATTRGROUP_UPGRADABLE,
	ATTRGROUP_RESTORE,
	ATTRGROUP_DEPRECATE,
	ATTRGROUP_UKKEY,
	ICON_UPDATE,
	NLS_UPDATE;

	/**
	 * Joins the non-null tokens with dots and returns a live subMap view of the keys under that
	 * prefix, e.g. ("Type", null) gives subMap("Type.", "Type/"), because the character after '.'
	 * is '/'; when the joined name is empty the whole map comes back unfiltered.
	 */
	public static <T> SortedMap<String,T> extractAdminObjects(SortedMap<String,T> impactedAdminObjects, String... nameTokens) {
		final String dot = ".";
		final String firstCharAfterDot = Character.toString(dot.charAt(0)+1);
		final String name = Arrays.stream(nameTokens).filter(Objects::nonNull).collect(Collectors.joining(dot));
		// keys in [name + ".", name + "/") are exactly those starting with name + "."
		return name.isEmpty() ? impactedAdminObjects : impactedAdminObjects.subMap(name + dot, name + firstCharAfterDot);
	}

	/**
	 * Mutates and returns the first map: each key of the second map gets an empty EnumSet if
	 * absent, then all of its impacts are added, so duplicates collapse; the second map is only
	 * read.
	 */
	public static SortedMap<String,Set<IPLMDictionaryJsonImpact>> mergeImpacts(SortedMap<String,Set<IPLMDictionaryJsonImpact>> impactedAdminObjects, SortedMap<String,Set<IPLMDictionaryJsonImpact>> impactedAdminObjectsIn) {
		for(Entry<String,Set<IPLMDictionaryJsonImpact>> adminObject: impactedAdminObjectsIn.entrySet()) {
			Set<IPLMDictionaryJsonImpact> impacts = impactedAdminObjects.computeIfAbsent(adminObject.getKey(), n -> EnumSet.noneOf(IPLMDictionaryJsonImpact.class));
			impacts.addAll(adminObject.getValue());
		}
		return impactedAdminObjects;
	}

	/**
	 * Lazily streams the keys under nature.name whose impact set shares at least one kind with the
	 * given impacts; with no impacts given nothing matches.
	 */
	public static Stream<String> extractImpacts(SortedMap<String,Set<IPLMDictionaryJsonImpact>> impactedAdminObjects, String nature, String name, IPLMDictionaryJsonImpact... impacts) {
		final Predicate<IPLMDictionaryJsonImpact> expectingImpact = Arrays.asList(impacts)::contains;
		return extractAdminObjects(impactedAdminObjects, nature, name)
				.entrySet().stream()
				.filter(adminObject -> adminObject.getValue().stream().anyMatch(expectingImpact))
				.map(Entry::getKey)
				;
	}

	/**
	 * Same keys as extractImpacts over the whole nature, with the leading "nature." removed, e.g.
	 * "Type.Part" with nature "Type" becomes "Part".
	 */
	public static Stream<String> evaluateImpacts(SortedMap<String,Set<IPLMDictionaryJsonImpact>> impactedAdminObjects, String nature, IPLMDictionaryJsonImpact... impacts) {
		return extractImpacts(impactedAdminObjects, nature, null, impacts)
				.map(adminObject -> adminObject.replaceFirst("^" + nature + "\\.", ""))
				;
	}

	/**
	 * Read-only set that re-runs evaluateImpacts on every size or iterator call, so it follows
	 * later changes to the map, and its size is recounted each time rather than cached; contains
	 * and other AbstractSet methods fall back to that iteration.
	 */
	public static Set<String> impactSet(SortedMap<String,Set<IPLMDictionaryJsonImpact>> impactedAdminObjects, String nature, IPLMDictionaryJsonImpact... impacts) {
		return new AbstractSet<String>() {

			@Override
			public int size() {
				return (int) evaluateImpacts(impactedAdminObjects, nature, impacts).count();
			}

			@Override
			public Iterator<String> iterator() {
				return evaluateImpacts(impactedAdminObjects, nature, impacts).iterator();
			}

			@Override
			public boolean add(String adminObject) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean addAll(Collection<? extends String> adminObjects) {
				throw new UnsupportedOperationException();
			}

		};
	}

	// saturates at Long.MAX_VALUE on overflow
	private static LongBinaryOperator plus = new LongBinaryOperator() {

		@Override
		public long applyAsLong(long left, long right) {
			try {
				return Math.addExact(left, right);
			} catch (ArithmeticException e) {
				return Long.MAX_VALUE;
			}
		}

	};

	// saturates at Long.MAX_VALUE on overflow
	private static LongBinaryOperator mult = new LongBinaryOperator() {

		@Override
		public long applyAsLong(long left, long right) {
			try {
				return Math.multiplyExact(left, right);
			} catch (ArithmeticException e) {
				return Long.MAX_VALUE;
			}
		}

	};

	/**
	 * For each Type and Relationship key carrying a requested impact, multiplies its population by
	 * the number of matching Attribute keys under the same name (at least 1), then sums,
	 * saturating at Long.MAX_VALUE; e.g. "Type.Part" with population 100 and matching
	 * "Attribute.Part.A" and "Attribute.Part.B" counts 200, or 100 with no matching attributes.
	 */
	public static long evaluateImpactCount(SortedMap<String,Set<IPLMDictionaryJsonImpact>> impactedAdminObjects, Function<String,Long> adminEntityPopulation, IPLMDictionaryJsonImpact... impacts) {
		ToLongFunction<String> countLines = adminObject -> {
			// The population function receives the full key such as "Type.Part"; negative results
			// count as 0, and a null result fails on unboxing.
			long population = Math.max(0L, adminEntityPopulation.apply(adminObject));
			// Strips one nature prefix so the attribute lookup runs under the bare name, e.g.
			// "Relationship.Owns" looks under "Attribute.Owns.".
			long impactCount = Math.max(1L, extractImpacts(impactedAdminObjects, "Attribute", adminObject.replaceAll("(^Type\\.)|(^Relationship\\.)|(^RelationshipInterface\\.)|(^TypeInterface\\.)", ""), impacts).count());
			return mult.applyAsLong(population, impactCount);
		};
		long typeImpact = extractImpacts(impactedAdminObjects, "Type", null, impacts)
				.mapToLong(countLines)
				.reduce(0L, plus);
		long  relationshipImpact = extractImpacts(impactedAdminObjects, "Relationship", null, impacts)
				.mapToLong(countLines)
				.reduce(0L, plus);
		long  impact = plus.applyAsLong(typeImpact,relationshipImpact);
		return impact;
	}
	
	/**
	 * Writes each key as a JSON array of impact names in the set's iteration order; a null map
	 * yields an empty object.
	 */
	public static JsonObject jsonify(JsonBuilderFactory jsonFactory, SortedMap<String,Set<IPLMDictionaryJsonImpact>> impactedAdminObjects) {
		JsonObjectBuilder jsonImpactedAdminObjects = jsonFactory.createObjectBuilder();
		if (impactedAdminObjects != null) {
			for (Entry<String, Set<IPLMDictionaryJsonImpact>> adminObject : impactedAdminObjects.entrySet()) {
				JsonArrayBuilder jsonImpacts = jsonFactory.createArrayBuilder();
				adminObject.getValue().stream().map(IPLMDictionaryJsonImpact::name).forEach(jsonImpacts::add);
				jsonImpactedAdminObjects.add(adminObject.getKey(), jsonImpacts);
			}
		}
		return jsonImpactedAdminObjects.build();
	}

	/**
	 * Inverse of the impact jsonify: every member must be an array of strings naming constants,
	 * otherwise a ClassCastException or IllegalArgumentException escapes; a key with an empty
	 * array is not added, since computeIfAbsent only runs inside the loop.
	 */
	public static <M extends SortedMap<String,Set<IPLMDictionaryJsonImpact>>> M parseImpacts(M impactedAdminObjects, JsonObject object) {
		if (object != null) {
			for (Entry<String, JsonValue> jsonAdminObject : object.entrySet()) {
				JsonArray jsonImpactedObjects = (JsonArray) jsonAdminObject.getValue();
				for (JsonValue jsonImpactedObject : jsonImpactedObjects) {
					impactedAdminObjects.computeIfAbsent(jsonAdminObject.getKey(), adminEntity -> EnumSet.noneOf(IPLMDictionaryJsonImpact.class))
					.add(IPLMDictionaryJsonImpact.valueOf(((JsonString)jsonImpactedObject).getString()));
				}
			}
		}
		return impactedAdminObjects;
	}

	/**
	 * Copies each file population as a JSON number member; a null map yields an empty object.
	 */
	public static JsonObject jsonify(JsonBuilderFactory jsonFactory, Map<String,Long> filePopulation) {
		JsonObjectBuilder jsonFilePopulation = jsonFactory.createObjectBuilder();
		if (filePopulation != null) {
			filePopulation.forEach(jsonFilePopulation::add);
		}
		return jsonFilePopulation.build();
	}

	/**
	 * Reads every member as a long, overwriting existing keys; a non-number member throws
	 * ClassCastException and fractional numbers are truncated.
	 */
	public static<M extends Map<String,Long>> M parsePopulation(M filePopulation, JsonObject object) {
		if (object != null) {
			for (String file : object.keySet()) {
				filePopulation.put(file, object.getJsonNumber(file).longValue());
			}
		}
		return filePopulation;
	}

}
