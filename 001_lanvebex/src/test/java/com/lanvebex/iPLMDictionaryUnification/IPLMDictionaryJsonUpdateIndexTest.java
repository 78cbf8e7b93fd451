/*
 * Checks that the dictionary's index update turns custom types, relation types and extension
 * attributes into entries of a JSON search-index configuration kept in a database page, and that a
 * call writes only the packages it is given. Before each test a sample store is built, the DemoTag
 * extension attribute gets a 6W predicate and indexation, and the OOTB dictionary is compiled. The
 * tests then read the page back through MQL and compare entries whose keys follow the pattern
 * kind|*|name. A second path builds a ConfigModeler first and lets the index job commit it
 * together with a crawl queue.
 */
package com.lanvebex.iPLMDictionaryUnification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.search.index.ConfigModeler;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import matrix.db.Context;

/**
 * The custom search-index configuration built from the dictionary of the sample store (DemoTag of DemoAutoExt made a
 * full-text 6W attribute), committed through the search-index stand-in (page SearchIndexCustomConfig.json).
 */
class IPLMDictionaryJsonUpdateIndexTest {
	/**
	 * The page that updateIndex and the index job write, and that config() and configExists()
	 * read; the crawl queue check at the end reads a different page.
	 */
	private static final String CONFIG_PAGE = "SearchIndexCustomConfig.json";

	/**
	 * The field is static, so one temporary folder serves the whole class, and each store() call
	 * passes it to the store builder.
	 */
	@TempDir
	static Path folders;
	private Context context;

	@AfterAll
	static void restore() {
		// Runs once after the last test, paired with the store() calls made before each test.
		IPLMDictionaryJsonTestStore.restore();
	}

	/** A fresh sample store, with its own dictionary cache folder and its OOTB dictionary compiled as on install. */
	@BeforeEach
	void store() throws Exception {
		context = IPLMDictionaryJsonTestStore.store(folders);
		context.setUser("creator");
		// Runs before compiling, so that DemoTag's field later carries sixw ds6w:label and true
		// for fts, searchable and includeingrammar, while DemoSerial keeps the derived ds6wg name
		// and false flags.
		MqlUtil.mqlCommand(context, "modify attribute DemoAutoExt.DemoTag property IPML.SIXW value ds6w:label property IPML.Indexation value TRUE");
		// The index tests read what this compile produces, so it must report success.
		assertTrue(new IPLMDictionaryJson(context).compileDictionary("OOTB", false));
	}

	private JsonObject config() throws Exception {
		// Parses the whole page content as one JSON object; the tests call it only after something
		// has been committed.
		return Json.createReader(new StringReader(MqlUtil.mqlCommand(context, "print page $1 select content dump", CONFIG_PAGE))).readObject();
	}

	private boolean configExists() throws Exception {
		// An empty answer from "list page" means the page was never created.
		return !MqlUtil.mqlCommand(context, "list page $1", CONFIG_PAGE).isEmpty();
	}

	private static Map<String, String> strings(JsonObject object) {
		Map<String, String> map = new TreeMap<>();
		// The cast throws ClassCastException on any non-string member, so the comparisons also
		// check that flags are written as strings such as "true". Comparing with Map.of ignores
		// the TreeMap's ordering.
		object.forEach((key, value) -> map.put(key, ((JsonString) value).getString()));
		return map;
	}

	@Test
	void updateIndexCommitsATypePerCustomTypeAndAFieldPerAttribute() throws Exception {
		// A null list still commits the DemoSpecPart and DemoSpecLink entries checked below.
		new IPLMDictionaryJson(context).updateIndex(null);
		JsonObject config = config();
		// A custom type gets its own field group as keyfield and the extension's group as fields;
		// on a relation type the extension's group takes the _RELFIELD suffix instead of _Field.
		assertEquals(Map.of("keyfield", "DemoSpecPart_Field", "inheritfields", "true", "image", "", "fields", "DemoSpecExt_Field"),
				strings(config.getJsonObject("BOTYPE|*|DemoSpecPart")));
		assertEquals(Map.of("keyfield", "DemoSpecLink_Field", "inheritfields", "true", "image", "", "fields", "DemoSpecExt_RELFIELD"),
				strings(config.getJsonObject("RELTYPE|*|DemoSpecLink")));
		// Field keys prefix the attribute with bo. for a type attribute, ro. for a relation
		// attribute and itf. for an extension attribute.
		assertEquals(Map.of("label", "attribute[DemoSpecPart.DemoSerial]", "datatype", "STRING", "includeingrammar", "false",
				"sixw", "ds6wg:DemoSpecPart.DemoSerial", "fts", "false", "searchable", "false"),
				strings(config.getJsonObject("BOFIELD|*|DemoSpecPart_Field|bo.DemoSpecPart.DemoSerial")));
		assertEquals("NUM", config.getJsonObject("RELFIELD|*|DemoSpecLink_Field|ro.DemoSpecLink.DemoQuantity").getString("datatype"));
		// The same page can hold different datatypes: NUM for DemoQuantity, DOUBLE for the
		// extension's DemoThickness.
		assertEquals("DOUBLE", config.getJsonObject("RELFIELD|*|DemoSpecExt_RELFIELD|itf.DemoSpecExt.DemoThickness").getString("datatype"));
		// only the packages asked for: the OOTB DemoPart is not touched
		assertFalse(config.containsKey("BOTYPE|*|DemoPart"));

		// The second call adds to the page the first call wrote, and the DemoSpecPart entry is
		// still there afterwards.
		new IPLMDictionaryJson(context).updateIndex(List.of("DemoDeploy"));
		config = config();
		assertTrue(config.containsKey("BOTYPE|*|DemoSpecPart"));
		// The OOTB DemoPart gets only a fields member that attaches the extension's field group;
		// it has no keyfield, inheritfields or image.
		assertEquals(Map.of("fields", "DemoAutoExt_Field"), strings(config.getJsonObject("BOTYPE|*|DemoPart")));
		assertEquals(Map.of("fields", "DemoAutoExt_RELFIELD"), strings(config.getJsonObject("RELTYPE|*|DemoInstance")));
		assertEquals(Map.of("label", "attribute[DemoAutoExt.DemoTag]", "datatype", "STRING", "includeingrammar", "true",
				"sixw", "ds6w:label", "fts", "true", "searchable", "true"),
				strings(config.getJsonObject("BOFIELD|*|DemoAutoExt_Field|itf.DemoAutoExt.DemoTag")));
		// The same extension attribute also gets a relation field under the _RELFIELD group.
		assertTrue(config.containsKey("RELFIELD|*|DemoAutoExt_RELFIELD|itf.DemoAutoExt.DemoTag"));
	}

	/** The host's chain: the configuration is built, then committed by the index job, which queues the objects to crawl. */
	@Test
	void updateConfigModelerIsCommittedByTheIndexJob() throws Exception {
		// Only builds the configuration into the modeler; the next check shows that nothing
		// reaches the page yet.
		ConfigModeler modeler = new IPLMDictionaryJson(context).updateConfigModeler(List.of("DemoDeploy"),
				IPLMDictionaryJsonConfigXmlifier.newConfigModeler(context));
		assertFalse(configExists());
		// The crawl map sends type TypeInterface.DemoAutoExt with count 1, and the job must report
		// status Ended.
		JsonObject status = IPLMDicoUtils.updateIndexModel(context, modeler, "DemoDeploy", Map.of("TypeInterface.DemoAutoExt", 1L), null);
		assertEquals("Ended", status.getString("status"));
		assertEquals("true", config().getJsonObject("BOFIELD|*|DemoAutoExt_Field|itf.DemoAutoExt.DemoTag").getString("fts"));
		// The crawl map is written as JSON, so the Long 1 appears as the number 1.
		assertEquals("{\"TypeInterface.DemoAutoExt\":1}", MqlUtil.mqlCommand(context, "print page $1 select content dump", "SearchIndexCrawlQueue.json"));
	}

	/** OOTB types only: nothing changes, nothing is committed. */
	@Test
	void nothingToIndexCommitsNothing() throws Exception {
		new IPLMDictionaryJson(context).updateIndex(List.of("DemoCore"));
		// configExists is used instead of config() because there is no page to parse.
		assertFalse(configExists());
	}
}
