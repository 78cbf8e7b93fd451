/*
 * JUnit 5 tests of IPLMDictionaryJson over a sample store: the dictionary kinds OOTB, CUSTO,
 * MERGE, ALL and REFERENCE built from the live schema, the dispatch of a dictionary to a visitor,
 * the compilation of OOTB and REFERENCE into the emxPLMDictionaryProgram program, and the cache of
 * the custom dictionary keyed by a time stamp. Before each test a new store is built in the shared
 * temporary folder and its dictionary time stamp is read; the store is restored after all tests.
 */
package com.lanvebex.iPLMDictionaryUnification;

import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.entity;
import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.freshCache;
import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.mql;
import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import matrix.db.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dictionary as JSON: export of the sample schema, and its store in emxPLMDictionaryProgram
 */
class IPLMDictionaryJsonDictionaryTest {

	@TempDir
	static Path folders;
	Context context;
	IPLMDictionaryJson json;
	String stamp;

	@BeforeEach
	void sampleStore() throws Exception {
		context = IPLMDictionaryJsonTestStore.store(folders);
		json = new IPLMDictionaryJson(context);
		// Every test passes this stamp to getDictionary; only a different stamp makes the custom
		// dictionary be rebuilt, as the last test shows.
		stamp = json.getDynamicDictionaryTimeStamp();
	}

	@AfterAll
	static void restore() {
		IPLMDictionaryJsonTestStore.restore();
	}

	static Set<String> names(JsonObject dictionary, String kind) {
		return new TreeSet<>(dictionary.getJsonObject("Dictionary").getJsonObject(kind).keySet());
	}

	@Test
	void exportGivesTheDictionariesOfTheSample() throws Exception {
		final JsonObject ootb = json.getDictionary(true, "OOTB", stamp);
		assertEquals(Set.of("DemoDocument", "DemoPart", "DemoReference"), names(ootb, "Types"));
		// The authorized values keep their declared order and are not sorted.
		assertEquals("[\"Steel\",\"Aluminium\",\"Wood\"]",
				entity(ootb, "Types", "DemoPart").getJsonObject("Attributes").getJsonObject("DemoMaterial").get("AuthorizedValues").toString());

		final JsonObject custo = json.getDictionary(true, "CUSTO", stamp);
		assertEquals(Set.of("DemoSpecPart"), names(custo, "Types"));
		final JsonObject color = entity(custo, "Types", "DemoSpecPart").getJsonObject("Attributes").getJsonObject("DemoColor");
		// Joining owner, local flag, default and protection checks four fields of the local
		// attribute DemoColor in one comparison.
		assertEquals("DemoSpecPart|Yes|Red|Free", color.getString("Owner") + "|" + color.getString("Local") + "|"
				+ color.getString("Default") + "|" + color.getString("Protection"));
		assertEquals("DemoInstance", entity(custo, "Relationships", "DemoSpecLink").getString("Parent"));
		assertEquals("[\"DemoSpecPart\"]", entity(custo, "Interfaces", "DemoSpecExt").get("ScopeTypes").toString());
		assertEquals("[\"DemoSpecPart.DemoSerial\"]", entity(custo, "UniqueKeys", "DemoSpecKey").get("Attributes").toString());
		assertEquals(stamp, custo.getJsonObject("Dictionary").getString("JsonTimeStamp"));

		for (String which : List.of("MERGE", "ALL")) {
			// MERGE and ALL are both expected to hold the union of the OOTB and custom types and
			// to compute inherited scope types of interfaces across both.
			final JsonObject merge = json.getDictionary(true, which, stamp);
			assertEquals(Set.of("DemoDocument", "DemoPart", "DemoReference", "DemoSpecPart"), names(merge, "Types"));
			assertEquals("[\"DemoPart\"]", entity(merge, "Interfaces", "DemoAutoExt").get("InheritedScopeTypes").toString());
		}

		// The REFERENCE types equal the CUSTO ones, and once REFERENCE has been requested the
		// program carries a non-empty reference property.
		assertEquals(custo.getJsonObject("Dictionary").getJsonObject("Types"),
				json.getDictionary(true, "REFERENCE", stamp).getJsonObject("Dictionary").getJsonObject("Types"));
		assertFalse(mql(context, "print program emxPLMDictionaryProgram select property[Dictionary_Reference_PLMDictionaryMainTenant].value dump").isEmpty());

		// The visitor receives each relationship by name, and the result of done is what
		// dispatchDictionary returns; for CUSTO only DemoSpecLink is visited as a relationship.
		assertEquals(Set.of("DemoSpecLink"), json.dispatchDictionary(true, "CUSTO", stamp, new IPLMDictionaryJsonVisitor<Set<String>>() {
			final Set<String> relationships = new TreeSet<>();

			@Override
			public void visitRelationship(String name, JsonObject jNew) {
				relationships.add(name);
			}

			@Override
			public Set<String> done(String jsonTimeStamp) {
				return relationships;
			}
		}));
	}

	@Test
	void compiledDictionaryIsReadFromTheProgram() throws Exception {
		assertTrue(json.compileDictionary("OOTB", true));
		// A second compile with false returns false, since OOTB is already stored.
		assertFalse(json.compileDictionary("OOTB", false), "already stored");
		mql(context, "modify type DemoPart description 'Changed'");
		freshCache(folders);
		// After the schema change and a fresh cache folder, a new reader asked with false still
		// sees the old description, so that read comes from the compiled program and not from the
		// live schema.
		assertEquals("A part", entity(new IPLMDictionaryJson(context).getDictionary(false, "OOTB", stamp), "Types", "DemoPart").getString("Description"));

		assertTrue(json.compileDictionary("REFERENCE", true));
		assertFalse(mql(context, "print program emxPLMDictionaryProgram select property[Dictionary_Reference_PLMDictionaryMainTenant].value dump").isEmpty());
	}

	@Test
	void onlyOotbAndReferenceAreStoredInTheProgram() throws Exception {
		// MERGE cannot be compiled while OOTB is not compiled yet (status 500); even afterwards
		// CUSTO, MERGE and ALL are refused with 400.
		assertEquals(500, status(() -> json.compileDictionary("MERGE", true)), "MERGE is built on the compiled OOTB");
		json.compileDictionary("OOTB", true);
		for (String which : List.of("CUSTO", "MERGE", "ALL"))
			assertEquals(400, status(() -> json.compileDictionary(which, true)), which);
		// Kind names are case-sensitive: Custo is refused with 400.
		assertEquals(400, status(() -> json.getDictionary(true, "Custo", stamp)));
		// Nothing is stored for CUSTO, so reading it from the database gives null.
		assertNull(json.getJsonObjectFromDatabase("CUSTO"));
	}

	@Test
	void customDictionaryIsReadFromItsCacheFileUntilTheTimeStampChanges() throws Exception {
		json.getDictionary(true, "CUSTO", stamp);
		mql(context, "modify type DemoSpecPart description 'Changed'");
		// The same stamp returns the cached description although the schema changed; only a
		// different stamp yields the new one.
		assertEquals("A specialized part", entity(new IPLMDictionaryJson(context).getDictionary(true, "CUSTO", stamp), "Types", "DemoSpecPart").getString("Description"));
		assertEquals("Changed", entity(new IPLMDictionaryJson(context).getDictionary(true, "CUSTO", "1700000000001"), "Types", "DemoSpecPart").getString("Description"));
	}
}
