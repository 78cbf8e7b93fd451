/*
 * Tests schema changes sent as JSON through IPLMDictionaryJson's create, modify and delete calls
 * for aggregators and attributes. Each test starts a fresh store and the full-text search server,
 * runs changes, then checks them three ways: MQL prints of the live schema, the JSON each call
 * returns, and a new export read through an empty cache folder. Refused requests are checked by
 * the HTTP status of the IPLMDictionaryJsonException they throw, and by the schema staying as it
 * was. Object thresholds are set per test, either with the threshold expression or with the
 * threshold system property.
 */
package com.lanvebex.iPLMDictionaryUnification;

import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.entity;
import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.freshCache;
import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.json;
import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.mql;
import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.search.index.FullTextSearchServer;

import jakarta.json.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Schema changes from JSON: create, modify and delete of types, relationships, interfaces, unique keys and attributes
 */
class IPLMDictionaryJsonSchemaChangeTest {

	@TempDir
	static Path folders;
	/**
	 * Passed as the last argument of every call except the on-ODT one, which passes an empty list.
	 */
	static final List<String> PACKAGE = List.of("DMSPackDefault_01");
	Context context;
	IPLMDictionaryJson json;

	@BeforeEach
	void sampleStore() throws Exception {
		context = IPLMDictionaryJsonTestStore.store(folders);
		// Started for each test but stopped once, after all of them.
		FullTextSearchServer.start(context);
		json = new IPLMDictionaryJson(context);
	}

	@AfterAll
	static void restore() {
		FullTextSearchServer.stop();
		IPLMDictionaryJsonTestStore.restore();
	}

	/** The custom dictionary exported again from the live schema */
	JsonObject export() throws Exception {
		// A new cache folder, so the export reads the live schema and not files cached before the
		// change.
		freshCache(folders);
		final IPLMDictionaryJson json = new IPLMDictionaryJson(context);
		// The stamp comes from the new instance, which is the one reading the fresh cache.
		return json.getDictionary(true, "CUSTO", json.getDynamicDictionaryTimeStamp());
	}

	@Test
	void createOfATypeRunsItsScript() throws Exception {
		// Expects the derived type, description, package, class, returned entity, export, French
		// label and package stamp to all follow from this one request.
		final JsonObject result = json.createDbAggregator(json("{'Name':'DemoNewPart','Nature':'Type','Package':'DMSPackDefault_01',"
				+ "'Parent':'DemoPart','FirstOOTB':'DemoPart','Description':'A new part','NameNLS':{'en':'New part','fr':'Pièce neuve'}}"), "Type", PACKAGE);

		assertEquals("DemoPart,A new part,DMSPackDefault_01", mql(context, "print type DemoNewPart select derived description package dump"));
		assertNotNull(new IPLMDictionary().getClass(context, "DemoNewPart", true));
		assertEquals("A new part", entity(result, "Types", "DemoNewPart").getString("Description"));
		assertEquals("DemoPart", entity(export(), "Types", "DemoNewPart").getString("Parent"));
		assertEquals("Pièce neuve", EnoviaResourceBundle.getTypeI18NString(context, "DemoNewPart", "fr"));
		// The package's IPML.LastModified property is expected to equal the dictionary time stamp
		// after the create.
		assertEquals(json.getDynamicDictionaryTimeStamp(), mql(context, "print package DMSPackDefault_01 select property[IPML.LastModified].value dump"));
	}

	@Test
	void createOfARelationshipAnInterfaceAndAUniqueKey() throws Exception {
		// Created first, because the interface below names it in ScopeRelationships.
		json.createDbAggregator(json("{'Name':'DemoNewLink','Nature':'Relationship','Package':'DMSPackDefault_01','Parent':'DemoInstance',"
				+ "'FirstOOTB':'DemoInstance','CustomerExtensible':'No','DeploymentExtensible':'No'}"), "Relationship", PACKAGE);
		json.createDbAggregator(json("{'Name':'DemoNewExt','Nature':'Interface','Package':'DMSPackDefault_01',"
				+ "'ScopeTypes':['DemoSpecPart'],'ScopeRelationships':['DemoNewLink']}"), "Interface", PACKAGE);
		final JsonObject result = json.createDbAggregator(json("{'Name':'DemoNewKey','Nature':'UniqueKey','Package':'DMSPackDefault_01',"
				+ "'Type':'DemoSpecPart','Attributes':['DemoSpecPart.DemoColor']}"), "UniqueKey", PACKAGE);

		assertEquals("DemoInstance", mql(context, "print relationship DemoNewLink select derived dump"));
		assertEquals("DemoSpecPart,DemoNewLink", mql(context, "print interface DemoNewExt select type relationship dump"));
		// The unique key is expected enabled, on the attribute field, and the returned entity has
		// no UniqueKeyState.
		assertEquals("TRUE,attribute[DemoSpecPart.DemoColor]", mql(context, "print uniquekey DemoNewKey select enabled field dump"));
		// Only the scope types come back from getTypes, not the scope relationships.
		assertEquals(List.of("DemoSpecPart"), new IPLMDictionary().getInterface(context, "DemoNewExt", true).getTypes(context)
				.stream().map(t -> t.getName()).collect(Collectors.toList()));
		assertFalse(entity(result, "UniqueKeys", "DemoNewKey").containsKey("UniqueKeyState"));
		assertEquals("[\"DemoSpecPart\"]", entity(export(), "Interfaces", "DemoNewExt").get("ScopeTypes").toString());
	}

	@Test
	void createWithoutTheOptionalFlagsAndFirstOOTB() throws Exception {
		// No FirstOOTB and no extensible flags: the create still succeeds.
		json.createDbAggregator(json("{'Name':'DemoPlainPart','Nature':'Type','Package':'DMSPackDefault_01','Parent':'DemoPart'}"),
				"Type", PACKAGE);
		final JsonObject result = json.createDbAggregator(json("{'Name':'DemoPlainLink','Nature':'Relationship',"
				+ "'Package':'DMSPackDefault_01','Parent':'DemoInstance'}"), "Relationship", PACKAGE);

		assertEquals("DemoPart", mql(context, "print type DemoPlainPart select derived dump"));
		assertEquals("DemoInstance", mql(context, "print relationship DemoPlainLink select derived dump"));
		// The missing CustomerExtensible flag is returned as No.
		assertEquals("No", entity(result, "Relationships", "DemoPlainLink").getString("CustomerExtensible"));
	}

	@Test
	void modifyRunsItsScript() throws Exception {
		final JsonObject result = json.modifyDbAggregator(json("{'Name':'DemoSpecPart','Nature':'Type','Package':'DMSPackDefault_01',"
				+ "'Description':'Changed part','NameNLS':{'en':'Changed part'}}"), "Type", PACKAGE);
		// The add: prefix appends to the scope list instead of replacing it, giving
		// DemoSpecPart,DemoPart.
		json.modifyDbAggregator(json("{'Name':'DemoSpecExt','Nature':'Interface','Package':'DMSPackDefault_01','ScopeTypes':['add:DemoPart']}"),
				"Interface", PACKAGE);
		json.modifyDbAggregator(json("{'Name':'DemoSpecLink','Nature':'Relationship','Package':'DMSPackDefault_01','Description':'Changed link'}"),
				"Relationship", PACKAGE);

		assertEquals("Changed part", mql(context, "print type DemoSpecPart select description dump"));
		assertEquals("Changed part", EnoviaResourceBundle.getTypeI18NString(context, "DemoSpecPart", "en"));
		assertEquals("Changed part", entity(result, "Types", "DemoSpecPart").getString("Description"));
		assertEquals("DemoSpecPart,DemoPart", mql(context, "print interface DemoSpecExt select type dump"));
		assertEquals("Changed link", mql(context, "print relationship DemoSpecLink select description dump"));
		final JsonObject export = export();
		assertEquals("[\"DemoSpecPart\",\"DemoPart\"]", entity(export, "Interfaces", "DemoSpecExt").get("ScopeTypes").toString());
		assertEquals("Changed link", entity(export, "Relationships", "DemoSpecLink").getString("Description"));
	}

	@Test
	void deleteRemovesTheEntities() throws Exception {
		// Dependents are deleted before the type: the key and the interface refer to DemoSpecPart.
		for (String[] entity : new String[][] { { "UniqueKey", "DemoSpecKey" }, { "Interface", "DemoSpecExt" },
				{ "Relationship", "DemoSpecLink" }, { "Type", "DemoSpecPart" } })
			json.deleteDbAggregator(json("{'Name':'" + entity[1] + "','Nature':'" + entity[0] + "','Package':'DMSPackDefault_01'}"), entity[0], PACKAGE);

		assertEquals("", mql(context, "list uniquekey DemoSpecKey") + mql(context, "list interface DemoSpecExt")
				+ mql(context, "list relationship DemoSpecLink") + mql(context, "list type DemoSpecPart"));
		// The type's local attributes go with it.
		assertEquals("", mql(context, "list attribute DemoSpecPart.*"));
		assertNull(new IPLMDictionary().getClass(context, "DemoSpecPart", true));
		final JsonObject export = export().getJsonObject("Dictionary");
		// Both Types and UniqueKeys are expected empty in the export.
		assertTrue(export.getJsonObject("Types").isEmpty() && export.getJsonObject("UniqueKeys").isEmpty());
	}

	@Test
	void deleteIsRefusedOverTheObjectThreshold() throws Exception {
		// Threshold 0: a type holding S-001 is refused with 403, while the empty DemoEmpty can
		// still be deleted.
		mql(context, "modify expression threshold value 0");
		mql(context, "add type DemoEmpty derived DemoPart");
		mql(context, "modify package DMSPackDefault_01 add member type DemoEmpty");
		final JsonObject specPart = json("{'Name':'DemoSpecPart','Nature':'Type','Package':'DMSPackDefault_01'}");

		assertEquals(403, status(() -> json.deleteDbAggregator(specPart, "Type", PACKAGE)), "S-001 is a DemoSpecPart");
		json.deleteDbAggregator(json("{'Name':'DemoEmpty','Nature':'Type','Package':'DMSPackDefault_01'}"), "Type", PACKAGE);
		assertEquals("", mql(context, "list type DemoEmpty"));

		// With the property at 1, the object count is allowed, and the refusal turns into 400
		// because DemoSpecExt still extends the type; the finally clears it so later tests see the
		// expression alone.
		System.setProperty("threshold", "1");
		try {
			assertEquals(400, status(() -> json.deleteDbAggregator(specPart, "Type", PACKAGE)), "allowed, but DemoSpecExt extends it");
		} finally {
			System.clearProperty("threshold");
		}
		// Both refusals left the type in place.
		assertEquals("DemoSpecPart", mql(context, "list type DemoSpecPart"));
	}

	@Test
	void attributeChangesRunTheirScripts() throws Exception {
		// The aggregator fields shared by the local attribute calls.
		final String specPart = "'AggregatorName':'DemoSpecPart','AggregatorNature':'Type','AggregatorPackage':'DMSPackDefault_01'";
		// Local mode names the attribute DemoSpecPart.DemoWeight and builds its range from
		// AuthorizedValues: '1','3','7' become "= 1,= 3,= 7".
		JsonObject result = json.createDbAttribute(json("{" + specPart + ",'AggregateMode':'Local','Attributes':{'DemoWeight':{'Name':'DemoWeight',"
				+ "'Nature':'Attribute','Type':'Integer','Default':'3','HasRangeDefined':'Yes','AuthorizedValues':['1','3','7'],"
				+ "'NameNLS':{'fr':'Poids'},'AuthorizedValuesNLS':{'3':{'fr':'Trois'}}}}}"), PACKAGE);
		assertEquals("integer,3,= 1,= 3,= 7", mql(context, "print attribute DemoSpecPart.DemoWeight select type default range dump"));
		assertEquals("Poids", EnoviaResourceBundle.getAttributeI18NString(context, "DemoSpecPart.DemoWeight", "fr"));
		assertEquals("Trois", EnoviaResourceBundle.getRangeI18NString(context, "DemoSpecPart.DemoWeight", "3", "fr"));
		assertEquals("Yes", entity(result, "Types", "DemoSpecPart").getJsonObject("Attributes").getJsonObject("DemoWeight").getString("Local"));

		// add:9 appends to the range rather than replacing it.
		result = json.modifyDbAttribute(json("{" + specPart + ",'AggregateMode':'Local','Attributes':{'DemoWeight':{'Name':'DemoWeight',"
				+ "'Nature':'Attribute','Description':'The weight','HasRangeDefined':'Yes','AuthorizedValues':['add:9']}}}"), PACKAGE);
		assertEquals("The weight,= 1,= 3,= 7,= 9", mql(context, "print attribute DemoSpecPart.DemoWeight select description range dump"));
		assertEquals("[\"1\",\"3\",\"7\",\"9\"]", entity(export(), "Types", "DemoSpecPart").getJsonObject("Attributes")
				.getJsonObject("DemoWeight").get("AuthorizedValues").toString());

		// Global mode keeps the bare name DemoNote with an empty owner, and attaches it to the
		// interface.
		json.createDbAttribute(json("{'AggregatorName':'DemoSpecExt','AggregatorNature':'Interface','AggregatorPackage':'DMSPackDefault_01',"
				+ "'AggregateMode':'Global','Attributes':{'DemoNote':{'Name':'DemoNote','Nature':'Attribute','Type':'String','MaxLength':'50'}}}"), PACKAGE);
		assertEquals("50,", mql(context, "print attribute DemoNote select maxlength owner dump"));
		assertTrue(mql(context, "print interface DemoSpecExt select attribute dump").contains("DemoNote"));

		// Delete needs only the name and nature of the attribute.
		json.deleteDbAttribute(json("{" + specPart + ",'Attributes':{'DemoWeight':{'Name':'DemoWeight','Nature':'Attribute'}}}"), PACKAGE);
		assertEquals("", mql(context, "list attribute DemoSpecPart.DemoWeight"));
		assertFalse(entity(export(), "Types", "DemoSpecPart").getJsonObject("Attributes").containsKey("DemoWeight"));
	}

	@Test
	void changesOfAnEntityWithObjectsOverTheThresholdAreRestricted() throws Exception {
		// Threshold 0 with S-002 carrying DemoSpecExt, so both DemoSpecPart and DemoSpecExt have
		// objects.
		mql(context, "modify expression threshold value 0");
		mql(context, "add bus DemoSpecPart S-002 A policy DemoPolicy vault vplm interface DemoSpecExt");
		final String specPart = "'AggregatorName':'DemoSpecPart','AggregatorNature':'Type','AggregatorPackage':'DMSPackDefault_01','AggregateMode':'Local'";

		// Removing a scope type that has objects is refused with 400.
		assertEquals(400, status(() -> json.modifyDbAggregator(json("{'Name':'DemoSpecExt','Nature':'Interface','Package':'DMSPackDefault_01',"
				+ "'ScopeTypes':['remove:DemoSpecPart']}"), "Interface", PACKAGE)));
		// Giving a first range to an attribute without one is refused with 400.
		assertEquals(400, status(() -> json.modifyDbAttribute(json("{" + specPart + ",'Attributes':{'DemoSerial':{'Name':'DemoSerial',"
				+ "'Nature':'Attribute','HasRangeDefined':'Yes','AuthorizedValues':['add:X1']}}}"), PACKAGE)), "a first range");
		// Accepted, but the expected range keeps Blue and gains Black: only the add takes effect
		// on an entity with objects.
		json.modifyDbAttribute(json("{" + specPart + ",'Attributes':{'DemoColor':{'Name':'DemoColor','Nature':'Attribute',"
				+ "'HasRangeDefined':'Yes','AuthorizedValues':['remove:Blue','add:Black']}}}"), PACKAGE);

		assertEquals("DemoSpecPart", mql(context, "print interface DemoSpecExt select type dump"));
		assertEquals("", mql(context, "print attribute DemoSpecPart.DemoSerial select range dump"));
		assertEquals("= Red,= Blue,= Green,= Black", mql(context, "print attribute DemoSpecPart.DemoColor select range dump"));
	}

	@Test
	void requestsTheCodeRefuses() throws Exception {
		// The Nature in the body differs from the kind of the call, so 400.
		assertEquals(400, status(() -> json.createDbAggregator(json("{'Name':'DemoX','Nature':'Relationship','Package':'DMSPackDefault_01',"
				+ "'Parent':'DemoPart','FirstOOTB':'DemoPart'}"), "Type", PACKAGE)), "Nature of another kind");
		// A package outside the DMS ones is refused with 403.
		assertEquals(403, status(() -> json.createDbAggregator(json("{'Name':'DemoX','Nature':'Type','Package':'DemoCore',"
				+ "'Parent':'DemoPart','FirstOOTB':'DemoPart'}"), "Type", PACKAGE)), "not a DMS package");
		final String attribute = "'AggregatorPackage':'DMSPackDefault_01','AggregateMode':'Local','Attributes':{'DemoX':{'Name':'DemoX','Nature':'Attribute'";
		// An attribute with no Type is refused with 400; so are an unknown aggregator and a
		// Package as aggregator.
		assertEquals(400, status(() -> json.createDbAttribute(json("{'AggregatorName':'DemoSpecPart','AggregatorNature':'Type'," + attribute + "}}}"), PACKAGE)), "no Type");
		assertEquals(400, status(() -> json.createDbAttribute(json("{'AggregatorName':'DemoNone','AggregatorNature':'Type'," + attribute + ",'Type':'String'}}}"), PACKAGE)));
		assertEquals(400, status(() -> json.createDbAttribute(json("{'AggregatorName':'DemoCore','AggregatorNature':'Package'," + attribute + ",'Type':'String'}}}"), PACKAGE)));
		// The *DemoX pattern covers both the local and the global naming of the attribute.
		assertEquals("", mql(context, "list type DemoX") + mql(context, "list attribute *DemoX"));
	}

	@Test
	void onOdtNothingIsWritten() throws Exception {
		// Page content saved before the call, to prove it is unchanged after.
		final String page = mql(context, "print page emxFrameworkStringResource_en_Custom.properties select content dump");
		// With _onODT set to Yes, the entity comes back even in the non-DMS package, yet no type
		// is created and no label is written.
		final JsonObject result = json.createDbAggregator(json("{'Name':'DemoX','Nature':'Type','Package':'DemoCore','Parent':'DemoPart',"
				+ "'FirstOOTB':'DemoPart','NameNLS':{'en':'X'},'_onODT':'Yes'}"), "Type", List.of());

		assertEquals("DemoCore", entity(result, "Types", "DemoX").getString("Package"));
		assertEquals("", mql(context, "list type DemoX"));
		assertEquals(page, mql(context, "print page emxFrameworkStringResource_en_Custom.properties select content dump"));
	}
}
