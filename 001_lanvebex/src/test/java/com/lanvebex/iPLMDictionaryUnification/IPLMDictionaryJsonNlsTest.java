/*
 * Tests how the dictionary's labels are read per language and how they are written to the NLS
 * pages. Each test gets a fresh store and cache folder, a new IPLMDictionaryJson on it, and the
 * dictionary time stamp taken before the test changes anything. Labels are checked through
 * dispatchDictionary, fed by the extractor, the generator or the BPS nlsifier. Pages are written
 * through IPLMDictionaryResourcesUpdater and its Transaction, then read back with MQL and
 * EnoviaResourceBundle.
 */
package com.lanvebex.iPLMDictionaryUnification;

import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.json;
import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.mql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import matrix.db.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The labels of the dictionary per language, and the NLS pages they are written to
 */
class IPLMDictionaryJsonNlsTest {

	/**
	 * Shared by all tests of the class, and each store call makes its own cache subfolder inside
	 * it.
	 */
	@TempDir
	static Path folders;
	/**
	 * The English custom page, read back with MQL to see what the updater wrote.
	 */
	static final String EN_PAGE = "emxFrameworkStringResource_en_Custom.properties";
	Context context;
	IPLMDictionaryJson json;
	String stamp;

	@BeforeEach
	void sampleStore() throws Exception {
		context = IPLMDictionaryJsonTestStore.store(folders);
		json = new IPLMDictionaryJson(context);
		// Taken before any schema change, so a test that creates a type must read a new stamp.
		stamp = json.getDynamicDictionaryTimeStamp();
	}

	@AfterAll
	static void restore() {
		IPLMDictionaryJsonTestStore.restore();
	}

	@Test
	void labelsOfTheDictionaryPerLanguage() throws Exception {
		// Asks for en and fr; fr has no labels here but is still expected as a key, mapped to the
		// empty object.
		final Map<String, JsonObject> labels = json.dispatchDictionary(true, "CUSTO", stamp,
				json.dictionaryNlsExtractor(true, "CUSTO", stamp, List.of("en", "fr")));
		assertEquals(json("{'Type.DemoSpecPart':'Specialized part','Range.DemoSpecPart.DemoColor.Red':'Red'}"), labels.get("en"));
		assertEquals(JsonObject.EMPTY_JSON_OBJECT, labels.get("fr"));

		// Generator input uses the page keys with their emxFramework prefix; the expected output
		// drops the prefix, turns Relation into Relationship and leaves out
		// emxFramework.Type.DemoPart.
		final Properties de = new Properties();
		de.setProperty("emxFramework.Relation.DemoSpecLink", "Verbindung");
		de.setProperty("emxFramework.Attribute.DemoSpecLink.DemoQuantity", "Menge");
		de.setProperty("emxFramework.Range.DemoSpecLink.DemoQuantity.2", "zwei");
		de.setProperty("emxFramework.Type.DemoPart", "Teil");
		assertEquals(json("{'Relationship.DemoSpecLink':'Verbindung','Attribute.DemoSpecLink.DemoQuantity':'Menge',"
				+ "'Range.DemoSpecLink.DemoQuantity.2':'zwei'}"),
				json.dispatchDictionary(true, "CUSTO", stamp, json.dictionaryNlsGenerator(Map.of("de", de))).get("de"));
	}

	@Test
	void labelsOfASchemaChangeAreInThePagesAndTheNextExtraction() throws Exception {
		// The zh label is expected on the zh_CN page, so a bare language code is written to its
		// country page.
		json.createDbAggregator(json("{'Name':'DemoNewPart','Nature':'Type','Package':'DMSPackDefault_01','Parent':'DemoPart',"
				+ "'FirstOOTB':'DemoPart','NameNLS':{'fr':'Pièce neuve','zh':'新零件'}}"), "Type", List.of());
		assertTrue(mql(context, "print page emxFrameworkStringResource_zh_CN_Custom.properties select content dump").contains("emxFramework.Type.DemoNewPart"));
		// Read again after the create, so the extraction covers the new type.
		final String newStamp = json.getDynamicDictionaryTimeStamp();
		assertEquals("Pièce neuve", json.dispatchDictionary(true, "CUSTO", newStamp,
				json.dictionaryNlsExtractor(true, "CUSTO", newStamp, List.of("fr"))).get("fr").getString("Type.DemoNewPart"));
	}

	@Test
	void bpsLabelsFallBackOnTheNames() throws Exception {
		// Range labels are keyed by value: index 2 of 'Red;Blue;Green' is Blue, so "Deep blue" is
		// expected under the Blue key while Red and Green fall back on their values.
		mql(context, "modify attribute DemoSpecPart.DemoColor property IPML.RangeAsEnumAuthorizedValues value 'Red;Blue;Green'");
		mql(context, "add page x3DSpaceNlsResources_en.properties content 'x3DSpaceNlsResources.Range.DemoSpecPart.DemoColor.2=Deep blue'");
		final JsonObject en = json.dispatchDictionary(true, "CUSTO", stamp,
				IPLMDictionaryJsonBPSNlsifier.build(context, Json.createBuilderFactory(null), List.of("en"))).get("en");

		// Only DemoSpecPart has a label; each other entity is expected to fall back on its own
		// name.
		assertEquals("Specialized part|DemoSpecLink|DemoSpecExt|DemoColor", en.getString("Type.DemoSpecPart") + "|"
				+ en.getString("Relationship.DemoSpecLink") + "|" + en.getString("Interface.DemoSpecExt") + "|"
				+ en.getString("Attribute.DemoSpecPart.DemoColor"));
		assertEquals("Red|Deep blue|Green", en.getString("Range.DemoSpecPart.DemoColor.Red") + "|"
				+ en.getString("Range.DemoSpecPart.DemoColor.Blue") + "|" + en.getString("Range.DemoSpecPart.DemoColor.Green"));

		// Dispatch over a hand-made dictionary: the entity's own NameNLS gives the en label.
		final JsonObject named = IPLMDictionaryJsonVisitor.dispatch(null, json("{'Dictionary':{'Types':{'DemoPart':{'Name':'DemoPart',"
				+ "'NameNLS':{'en':'Part'},'Attributes':{}}}}}"), IPLMDictionaryJsonBPSNlsifier.build(context, Json.createBuilderFactory(null), List.of("en"))).get("en");
		assertEquals("Part", named.getString("Type.DemoPart"));
	}

	@Test
	void resourcesUpdaterWritesThePages() throws Exception {
		final IPLMDictionaryResourcesUpdater updater = new IPLMDictionaryResourcesUpdater(context);
		final Map<String, String> en = new HashMap<>();
		// A null value removes the key from the page.
		en.put("emxFramework.Type.DemoSpecPart", null);
		en.put("emxFramework.Type.DemoPart", "Part");
		// A key starting with # and an empty value is expected to become the page's first line.
		en.put("#Demo labels", "");
		final Map<String, Properties> pages = updater.UpdatePages(context, Map.of("en", en, "zh", Map.of("emxFramework.Type.DemoPart", "零件")));

		assertEquals("Part|Red|null", pages.get("en").getProperty("emxFramework.Type.DemoPart") + "|"
				+ pages.get("en").getProperty("emxFramework.Range.DemoSpecPart.DemoColor.Red") + "|" + pages.get("en").getProperty("emxFramework.Type.DemoSpecPart"));
		assertTrue(mql(context, "print page $1 select content dump", EN_PAGE).startsWith("#Demo labels"));
		// With its key removed, the lookup returns the key itself.
		assertEquals("emxFramework.Type.DemoSpecPart", EnoviaResourceBundle.getTypeI18NString(context, "DemoSpecPart", "en"));
		assertEquals("零件", EnoviaResourceBundle.getTypeI18NString(context, "DemoPart", "zh"));

		// Adds a single label to a language with no page set up by this test.
		updater.addTranslation(context, "DemoSpecPart.DemoColor", "Attribute", Map.of("de", "Farbe"));
		assertEquals("Farbe", EnoviaResourceBundle.getAttributeI18NString(context, "DemoSpecPart.DemoColor", "de"));
	}

	@Test
	void transactionWritesOnlyWhatChanges() throws Exception {
		final IPLMDictionaryResourcesUpdater.Transaction<Map<String, Properties>> transaction;
		transaction = IPLMDictionaryResourcesUpdater.newTransaction(List.of("en", "fr"), context, new IPLMDictionaryResourcesUpdater(context));

		// The function gets each language and its old label: en keeps it, fr gets the French one.
		assertEquals(1, transaction.add("Type", "DemoSpecPart", (language, old) -> language.equals("en") ? old : "Pièce spécialisée"));
		assertEquals(1, transaction.add("Range", "DemoSpecPart.DemoColor.Red", (language, old) -> null));
		// A Policy key adds nothing, so size counts only the Type and Range entries.
		assertEquals(0, transaction.add("Policy", "DemoPolicy", (language, old) -> "Policy"));
		assertEquals(2, transaction.size());
		final Map<String, Properties> pages = transaction.commit(context);

		assertEquals("Pièce spécialisée", pages.get("fr").getProperty("emxFramework.Type.DemoSpecPart"));
		// The null from the Range function removed Red from the en page, while the en type label
		// kept its old value.
		assertFalse(mql(context, "print page $1 select content dump", EN_PAGE).contains("DemoColor.Red"));
		assertEquals("Specialized part", EnoviaResourceBundle.getTypeI18NString(context, "DemoSpecPart", "en"));
	}
}
