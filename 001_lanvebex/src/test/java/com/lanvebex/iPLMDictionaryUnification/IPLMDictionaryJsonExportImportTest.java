/*
 * JUnit 5 tests of the DMS export and import of IPLMDictionaryJson: one archive is exported before
 * all tests from a sample store whose DemoSpecPart has an icon, then each test imports it, or a
 * fresh export, into a new store changed by MQL commands and checks the schema, icons,
 * translations and the impacts reported per element key. The origin stamped on an archive, the
 * refusal of a raised export version or a changed archive, the cap on upgrade operations and the
 * sign-off of a later export are also covered.
 */
package com.lanvebex.iPLMDictionaryUnification;

import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.entity;
import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.mql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.matrixone.apps.framework.ui.UINavigatorUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import matrix.db.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DMS export of the custom packages of the sample store and import of that archive in other stores
 */
class IPLMDictionaryJsonExportImportTest {

	@TempDir
	static Path folders;
	/**
	 * Archive entries keyed by name, such as DMSExport; written once in exportSample and only read
	 * by the tests.
	 */
	static final Map<String, JsonObject> archive = new HashMap<>();

	/** A fresh sample store (with its own dictionary cache folder) changed by the commands */
	static Context store(String... commands) throws Exception {
		final Context context = IPLMDictionaryJsonTestStore.store(folders);
		for (String command : commands)
			mql(context, command);
		return context;
	}

	static SortedMap<String, Set<IPLMDictionaryJsonImpact>> importArchive(Context context, long maxUpgrades) throws Exception {
		// The function gives 10 objects for every key, the count the import weighs its data
		// upgrades with; maxUpgrades caps those operations, as
		// tooManyUpgradeOperationsApplyNothing shows.
		return new IPLMDictionaryJson(context).importData(archive, k -> 10L, new HashMap<>(), maxUpgrades);
	}

	@BeforeAll
	static void exportSample() throws Exception {
		// DemoSpecPart gets an icon name property and an encoded icon before the export, so the
		// archive carries an icon that imports can restore.
		final Context context = store("modify type DemoSpecPart property IPML.IconName value I_DemoSpecPart");
		UINavigatorUtil.setTypeIconsEncoded(context, "{\"Type\":\"type_DemoSpecPart\",\"IconName\":\"I_DemoSpecPart.png\",\"IconSmall\":\"iVBORw0KGgo=\"}");
		new IPLMDictionaryJson(context).exportData(Collections.emptyList(), JsonValue.EMPTY_JSON_OBJECT, archive, false);
	}

	@AfterAll
	static void restore() {
		IPLMDictionaryJsonTestStore.restore();
	}

	@Test
	void anArchiveOfAProductionServerMarksWhatItCreatesAsProduction() throws Exception {
		final Map<String, JsonObject> production = new HashMap<>();
		// The origin is set only around this export and cleared in finally, so the other tests
		// export as authoring servers.
		System.setProperty("IPLMDictionaryEnvOrigin", "PROD");
		try {
			new IPLMDictionaryJson(store()).exportData(Collections.emptyList(), JsonValue.EMPTY_JSON_OBJECT, production, true);
		} finally {
			System.clearProperty("IPLMDictionaryEnvOrigin");
		}
		assertEquals("PROD", production.get("DMSExport").getString("Origin"));
		final Context context = store("delete uniquekey DemoSpecKey", "delete interface DemoSpecExt",
				"delete relationship DemoSpecLink", "delete type DemoSpecPart");
		new IPLMDictionaryJson(context).importData(production, k -> 10L, new HashMap<>(), 1000L);

		// Importing that archive into a store without the custom elements marks the created type
		// with DMSStatus PROD.
		assertEquals("PROD", mql(context, "print type DemoSpecPart select property[DMSStatus].value dump"));
	}

	@Test
	void exportThenImportInAStoreWithoutThePackageCreatesIt() throws Exception {
		// Referrers go before what they refer to: the key uses a DemoSpecPart attribute, the
		// interface is scoped to DemoSpecPart and DemoSpecLink, and the relationship references
		// DemoSpecPart.
		final Context context = store("delete uniquekey DemoSpecKey", "delete interface DemoSpecExt",
				"delete relationship DemoSpecLink", "delete type DemoSpecPart");
		final SortedMap<String, Set<IPLMDictionaryJsonImpact>> impacts = importArchive(context, 1000L);

		// Parent type, description and immediate attributes come back from the archive, joined in
		// one dump.
		assertEquals("DemoPart,A specialized part,DemoColor,DemoSerial",
				mql(context, "print type DemoSpecPart select derived description immediateattribute dump"));
		assertEquals("DemoQuantity", mql(context, "print relationship DemoSpecLink select immediateattribute dump"));
		assertEquals("DemoSpecPart,DemoSpecLink,DemoApproved,DemoDueDate,DemoThickness",
				mql(context, "print interface DemoSpecExt select type relationship attribute dump"));
		assertEquals("TRUE,attribute[DemoSpecPart.DemoSerial]", mql(context, "print uniquekey DemoSpecKey select enabled field dump"));
		assertTrue(UINavigatorUtil.getTypeIconsEncoded(context, "DemoSpecPart").contains("iVBORw0KGgo="));
		// Impacts are keyed by kind and name; the created type needs a schema change and an icon
		// update, and its package a schema change only.
		assertTrue(impacts.get("Type.DemoSpecPart").containsAll(Set.of(IPLMDictionaryJsonImpact.DATABASE_SCHEMA, IPLMDictionaryJsonImpact.ICON_UPDATE)));
		assertEquals(Set.of(IPLMDictionaryJsonImpact.DATABASE_SCHEMA), impacts.get("Package.DMSPackDefault_01"));
	}

	@Test
	void anOlderVersionIsChanged() throws Exception {
		// Five changes make this store an older version of the archive: a deleted attribute,
		// another description, a multi-valued attribute, a smaller interface scope and an extra
		// unique key field.
		final Context context = store("delete attribute DemoSpecLink.DemoQuantity",
				"modify type DemoSpecPart description 'Old text'", "modify attribute DemoSpecPart.DemoSerial multivalue",
				"modify interface DemoSpecExt remove relationship DemoSpecLink",
				"modify uniquekey DemoSpecKey add field attribute[DemoSpecPart.DemoColor]");
		final SortedMap<String, Set<IPLMDictionaryJsonImpact>> impacts = importArchive(context, 1000L);

		assertEquals("A specialized part", mql(context, "print type DemoSpecPart select description dump"));
		assertEquals("DemoQuantity", mql(context, "print relationship DemoSpecLink select immediateattribute dump"));
		// The import reverts the multi-valued flag and restores the interface scope and the unique
		// key fields.
		assertEquals("FALSE", mql(context, "print attribute DemoSpecPart.DemoSerial select multivalue dump"));
		assertEquals("DemoSpecLink", mql(context, "print interface DemoSpecExt select relationship dump"));
		assertEquals("attribute[DemoSpecPart.DemoSerial]", mql(context, "print uniquekey DemoSpecKey select field dump"));
		// the data upgrade of the attribute is also the type's, the scope change is the interface's
		assertTrue(impacts.get("Attribute.DemoSpecPart.DemoSerial").contains(IPLMDictionaryJsonImpact.DATABASE_UPGRADE));
		assertTrue(impacts.get("Type.DemoSpecPart").contains(IPLMDictionaryJsonImpact.DATABASE_UPGRADE));
		assertTrue(impacts.get("RelationshipInterface.DemoSpecExt").contains(IPLMDictionaryJsonImpact.INDEX_SCHEMA));
		// The recreated attribute of DemoSpecLink is reported under its own key.
		assertTrue(impacts.containsKey("Attribute.DemoSpecLink.DemoQuantity"));
	}

	@Test
	void aChangedPredicateAndNewRangesOfAnAttributeAreApplied() throws Exception {
		final Map<String, JsonObject> later = new HashMap<>();
		// A later export from a store with a new IPML.SIXW predicate and Yellow as the only range
		// value is imported into an unchanged store.
		new IPLMDictionaryJson(store("modify attribute DemoSpecPart.DemoSerial property IPML.SIXW value ds6w:label",
				"modify attribute DemoSpecPart.DemoColor add range value Yellow remove range value Red remove range value Blue"
						+ " remove range value Green")).exportData(Collections.emptyList(), JsonValue.EMPTY_JSON_OBJECT, later, false);
		final Context context = store();
		new IPLMDictionaryJson(context).importData(later, k -> 10L, new HashMap<>(), 1000L);

		assertEquals("ds6w:label", mql(context, "print attribute DemoSpecPart.DemoSerial select property[IPML.SIXW].value dump"));
		// Only the presence of Yellow is checked here, not the removal of the other values.
		assertTrue(mql(context, "print attribute DemoSpecPart.DemoColor select range dump").contains("Yellow"));
	}

	@Test
	void aUniqueKeyWithoutFieldsGetsThoseOfTheArchive() throws Exception {
		// Removing its only field leaves the key without fields; the import puts the archive's
		// field back.
		final Context context = store("modify uniquekey DemoSpecKey remove field attribute[DemoSpecPart.DemoSerial]");
		importArchive(context, 1000L);

		assertEquals("attribute[DemoSpecPart.DemoSerial]", mql(context, "print uniquekey DemoSpecKey select field dump"));
	}

	@Test
	void entitiesMissingFromTheArchiveAreDropped() throws Exception {
		// An attribute, a type and a unique key that the archive lacks are added, the type and the
		// key as package members, so the import has to drop them.
		final Context context = store("add attribute DemoOld type string owner type DemoSpecPart",
				"add type DemoGone derived DemoPart", "modify package DMSPackDefault_01 add member type DemoGone",
				"add uniquekey DemoGoneKey type DemoSpecPart global field attribute[DemoSpecPart.DemoSerial]",
				"modify package DMSPackDefault_01 add member uniquekey DemoGoneKey");
		final SortedMap<String, Set<IPLMDictionaryJsonImpact>> impacts = importArchive(context, 1000L);

		assertEquals("", mql(context, "list attribute DemoSpecPart.DemoOld"));
		assertEquals("", mql(context, "list type DemoGone"));
		assertEquals("", mql(context, "list uniquekey DemoGoneKey"));
		assertTrue(impacts.containsKey("Type.DemoGone"));
		assertTrue(impacts.containsKey("Attribute.DemoSpecPart.DemoOld"));
		// the server imports again and exports from what the import left (its unchanged unique key whole)
		assertEquals(Collections.emptyMap(), importArchive(context, 1000L));
		final Map<String, JsonObject> export = new HashMap<>();
		new IPLMDictionaryJson(context).exportData(Collections.emptyList(), JsonValue.EMPTY_JSON_OBJECT, export, false);
		final JsonObject exported = export.get("DMSExport");
		// The custom dictionary entry of an export is found by its _CusSvr key suffix; its unique
		// key still names DemoSpecPart.
		final String key = exported.keySet().stream().filter(k -> k.endsWith("_CusSvr")).findFirst().get();
		assertEquals("DemoSpecPart", entity(exported.getJsonObject(key), "UniqueKeys", "DemoSpecKey").getString("Type"));
	}

	@Test
	void theSameSchemaHasNoImpact() throws Exception {
		final Context context = store();
		final Map<String, JsonObject> export = new HashMap<>();
		new IPLMDictionaryJson(context).exportData(Collections.emptyList(), JsonValue.EMPTY_JSON_OBJECT, export, false);
		// With the store's own export and a cap of zero, nothing differs and no upgrade is needed,
		// so the impacts are empty.
		assertEquals(Collections.emptyMap(), new IPLMDictionaryJson(context).importData(export, k -> 10L, new HashMap<>(), 0L));
	}

	@Test
	void translationsOfTheArchiveAreHandedOn() throws Exception {
		// The English custom resource page is emptied, so the archive's translation has to be
		// written again.
		final Context context = store("modify page emxFrameworkStringResource_en_Custom.properties content ''");
		final SortedMap<String, Set<IPLMDictionaryJsonImpact>> impacts = importArchive(context, 1000L);

		assertTrue(mql(context, "print page emxFrameworkStringResource_en_Custom.properties select content dump")
				.contains("emxFramework.Type.DemoSpecPart=Specialized part"));
		assertTrue(impacts.get("Type.DemoSpecPart").contains(IPLMDictionaryJsonImpact.NLS_UPDATE));
		// DemoColor has only a translation change, so its impacts hold NLS_UPDATE and nothing
		// else.
		assertEquals(Set.of(IPLMDictionaryJsonImpact.NLS_UPDATE), impacts.get("Attribute.DemoSpecPart.DemoColor"));
	}

	@Test
	void tooManyUpgradeOperationsApplyNothing() throws Exception {
		final Context context = store("modify type DemoSpecPart description 'Old text'",
				"modify attribute DemoSpecPart.DemoSerial multivalue");
		// 10 objects of DemoSpecPart x 1 attribute to upgrade > 5
		final SortedMap<String, Set<IPLMDictionaryJsonImpact>> impacts = importArchive(context, 5L);

		// The upgrade is still reported, but neither the description nor the multi-valued flag
		// changes: over the cap the whole import is skipped.
		assertTrue(impacts.get("Type.DemoSpecPart").contains(IPLMDictionaryJsonImpact.DATABASE_UPGRADE));
		assertEquals("Old text,TRUE", mql(context, "print type DemoSpecPart select description dump") + ","
				+ mql(context, "print attribute DemoSpecPart.DemoSerial select multivalue dump"));
	}

	@Test
	void anArchiveOfALaterVersionOrWithABrokenStampIsRefused() throws Exception {
		final Context context = store();
		final JsonObject export = archive.get("DMSExport");
		// An archive whose ExportVersion is raised is refused with a message on the version order.
		final IPLMDictionaryJsonException later = assertThrows(IPLMDictionaryJsonException.class,
				() -> new IPLMDictionaryJson(context).importData(
						Map.of("DMSExport", Json.createObjectBuilder(export).add("ExportVersion", "Xport_R999").build()),
						k -> 0L, new HashMap<>(), 0L));
		assertTrue(later.getMessage().contains("must be less or equal"));

		final String key = export.keySet().stream().filter(k -> k.endsWith("_CusSvr")).findFirst().get();
		// Adding an empty English NLS entry to the custom dictionary entry changes its content,
		// and the import refuses it as an invalid dictionary ID.
		final JsonObject tampered = Json.createObjectBuilder(export).add(key,
				Json.createObjectBuilder(export.getJsonObject(key)).add("DictionaryNLS_en", JsonValue.EMPTY_JSON_OBJECT)).build();
		final IPLMDictionaryJsonException broken = assertThrows(IPLMDictionaryJsonException.class,
				() -> new IPLMDictionaryJson(context).importData(Map.of("DMSExport", tampered), k -> 0L, new HashMap<>(), 0L));
		assertTrue(broken.getMessage().contains("Invalid dictionary ID"));
	}

	@Test
	void exportReportsTheChangesSinceTheReference() throws Exception {
		final Context context = store();
		final IPLMDictionaryJson dictionary = new IPLMDictionaryJson(context);
		dictionary.exportData(Collections.emptyList(), JsonValue.EMPTY_JSON_OBJECT, new HashMap<>(), false);
		assertEquals("DMSExported", mql(context, "print type DemoSpecPart select property[DMSStatus].value dump"));
		mql(context, "modify attribute DemoSpecPart.DemoSerial multivalue");
		// The attribute and the tenant time stamp of the dictionary program are both changed after
		// the first export, which marked the type DMSExported.
		mql(context, "modify program emxPLMDictionaryProgram property PLMDictionaryTenantTimeStamp value 1800000000000");
		final Map<String, JsonObject> export = new HashMap<>();
		new IPLMDictionaryJson(context).exportData(Collections.emptyList(), JsonValue.EMPTY_JSON_OBJECT, export, false);

		// The second export signs off with upgrade true and lists, for the changed attribute, both
		// a schema change and a data upgrade.
		assertEquals(JsonValue.TRUE, export.get("DMSSignOff").get("upgrade"));
		assertEquals("[\"DATABASE_SCHEMA\",\"DATABASE_UPGRADE\"]",
				export.get("DMSExport").getJsonObject("ExportImpacts").get("Attribute.DemoSpecPart.DemoSerial").toString());
	}
}
