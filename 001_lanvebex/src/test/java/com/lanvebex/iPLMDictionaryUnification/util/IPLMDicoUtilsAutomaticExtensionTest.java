/*
 * Runs the automatic-extension report and propagation of IPLMDicoUtils on a freshly reset store,
 * then checks both the returned maps and the data itself through MQL counts. Before each test the
 * store is reset, the user creator connects and the full-text search server is started, so no
 * propagation done by one test is seen by another. After each call the tests also check that the
 * context user is back to creator.
 */
package com.lanvebex.iPLMDictionaryUnification.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.matrixone.search.index.FullTextSearchServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Mql;

/**
 * IPLMDicoUtils automatic extensions on the sample store: DemoAutoExt (IPML.Automatic) applies to DemoPart and DemoInstance
 * and to the types derived from them; P-002, P-003 (read-only policy), S-001 (a DemoSpecPart), one DemoInstance connection
 * and the DemoSpecLink connection lack it.
 */
class IPLMDicoUtilsAutomaticExtensionTest {
	private Context context;
	/**
	 * URL of the search server started for this test; getTypesExt must report it back.
	 */
	private String searchUrl;

	@BeforeEach
	void connect() throws Exception {
		Mql.reset();
		context = new Context("");
		context.setUser("creator");
		context.connect();
		searchUrl = FullTextSearchServer.start(context);
	}

	/**
	 * Wraps the query in eval expr 'count TRUE', so MQL answers with the number of matching
	 * objects or connections as text; args bind to $1 and $2 in order, and a failing command fails
	 * the test with MQL's error.
	 */
	private long count(String query, String... args) throws Exception {
		MQLCommand mql = new MQLCommand();
		assertTrue(mql.executeCommand(context, "eval expr 'count TRUE' on " + query, args), mql.getError());
		return Long.parseLong(mql.getResult().trim());
	}

	@Test
	void getTypesExtReportsTheObjectsLackingTheAutomaticInterfaces() throws Exception {
		Map<String, String> result = IPLMDicoUtils.getTypesExt(context, "en", false, null, null);
		// 5 is 3 DemoPart objects plus 2 DemoInstance connections, which matches the Objects
		// counts of the two entries below.
		assertEquals("5", result.get("nTotal"));
		assertEquals(searchUrl, result.get("url"));
		assertEquals("creator", context.getUser());
		Map<String, JsonObject> types = new HashMap<>();
		// Result is a JSON string; its object holds a Result array with one entry per type,
		// indexed here by Name.
		for (JsonObject type : Json.createReader(new StringReader(result.get("Result"))).readObject().getJsonArray("Result")
				.getValuesAs(JsonObject.class))
			types.put(type.getString("Name"), type);
		// Only two entries: S-001 and the DemoSpecLink connection are counted under DemoPart and
		// DemoInstance, the types that carry the extension, giving 3 of 4 objects and 2 of 3
		// connections.
		assertEquals(2, types.size());
		JsonObject part = types.get("DemoPart");
		assertEquals("type", part.getString("Nature"));
		assertEquals(List.of("DemoTag"), part.getJsonArray("Attributes").getValuesAs(j -> ((JsonString) j).getString()));
		assertEquals(List.of("DemoAutoExt"), part.getJsonArray("Extensions").getValuesAs(j -> ((JsonString) j).getString()));
		assertEquals(3, part.getInt("Objects"));
		assertEquals(4, part.getInt("Total"));
		JsonObject instance = types.get("DemoInstance");
		assertEquals("relationship", instance.getString("Nature"));
		assertEquals(2, instance.getInt("Objects"));
		assertEquals(3, instance.getInt("Total"));
	}

	/** Through the add-interface API, as the super user: the object the policy keeps from change is left. */
	@Test
	void propagatePropertiesAddsTheMissingInterfaces() throws Exception {
		Map<String, Object> result = IPLMDicoUtils.propagateProperties(new HashMap<>(), context, new PrintWriter(new StringWriter()), null, 1, true);
		// 5 lack the interface and 4 get it; P-003 is kept from change by its policy, which makes
		// succeeded false.
		assertEquals(Map.of("succeeded", false, "fixed", 4, "total", 5), result);
		assertEquals(3, count("temp query bus $1 * * where $2", "DemoPart", "interface[DemoAutoExt]==TRUE"));
		assertEquals(1, count("temp query bus $1 P-003 * where $2", "DemoPart", "interface[DemoAutoExt]==FALSE"));
		// Both connections that lacked DemoAutoExt now carry it, so all 3 do.
		assertEquals(3, count("query connection type $1 where $2", "DemoInstance", "interface[DemoAutoExt]==TRUE"));
		assertEquals("creator", context.getUser());
	}

	/** Through an MQL file run as VPLMAdmin, for the relationship only; a second run has nothing left to do. */
	@Test
	void propagatePropertiesByScriptThenNothingToPropagate() throws Exception {
		StringWriter log = new StringWriter();
		// Limited to DemoInstance, so only its 2 connections are counted and fixed.
		Map<String, Object> result = IPLMDicoUtils.propagateProperties(new HashMap<>(), context, new PrintWriter(log), List.of("DemoInstance"), 2, false);
		assertEquals(Map.of("succeeded", true, "fixed", 2, "total", 2), result);
		assertEquals(3, count("query connection type $1 where $2", "DemoInstance", "interface[DemoAutoExt]==TRUE"));
		// The DemoPart objects are left as they were: only the one that had DemoAutoExt from the
		// start carries it.
		assertEquals(1, count("temp query bus $1 * * where $2", "DemoPart", "interface[DemoAutoExt]==TRUE"));

		// A second run finds nothing to fix, and total 0 still counts as success.
		result = IPLMDicoUtils.propagateProperties(new HashMap<>(), context, new PrintWriter(log), List.of("DemoInstance"), 2, false);
		assertEquals(Map.of("succeeded", true, "fixed", 0, "total", 0), result);
	}
}
