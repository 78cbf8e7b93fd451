/*
 * Runs the same dictionary-stream checks against four IPLMDictionaryStreamifier implementations,
 * chosen by name, on one sample database connected once for the class. Before each construction
 * java.io.tmpdir is pointed at a subfolder named after the implementation, so each one's
 * StreamFiles folder can be found by streamFile and inspected; the original value is put back
 * after all tests. Tests write definition, key and environment streams into StringWriters. They
 * check the XML shape and that CacheId matches the metadata key. After a type is added to
 * DemoModeler and invalidate is called, they check when each implementation keeps, rereads,
 * rewrites or renames its stream files.
 */
package com.lanvebex.iPLMDictionaryUnification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.plmdictionary.model.PLMDictionary;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Mql;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The client dictionary streams of the four implementations, on the sample data. */
class IPLMDictionaryStreamifierTest {
	/**
	 * Prefix of the tenant stream files: the DemoDeploy file of fast, the single file of nextGen
	 * and the file named at metadata compile.
	 */
	private static final String TENANT = "PLMDictionaryMainTenant";
	private static Context ctx;
	/**
	 * Root holding one folder per implementation.
	 */
	private static Path tmp;
	/**
	 * The java.io.tmpdir value before any test, restored in tearDown.
	 */
	private static String tmpDir;

	@BeforeAll
	static void setUp() throws Exception {
		// Paired with the reset in tearDown, around the types the tests add to the database.
		Mql.reset();
		tmpDir = System.getProperty("java.io.tmpdir");
		tmp = Files.createTempDirectory("streams");
		ctx = new Context("");
		ctx.setUser("creator");
		ctx.connect();
	}

	@AfterAll
	static void tearDown() {
		System.setProperty("java.io.tmpdir", tmpDir);
		Mql.reset();
	}

	/** The implementation as the static initializer makes it (no refresh delay), its stream files in a folder of its own. */
	private static IPLMDictionaryStreamifier streamifier(String implementation) throws IOException {
		// Set before each construction, so every streamifier of one implementation uses the same
		// folder; createDirectories also returns the path when the folder already exists.
		System.setProperty("java.io.tmpdir", Files.createDirectories(tmp.resolve(implementation)).toString());
		switch (implementation) {
			case "nextGen": return new IPLMDictionaryStreamifierNextGen(0);
			case "refactor": return new IPLMDictionaryStreamifierLegacyRefactor();
			case "legacy": return new IPLMDictionaryStreamifierLegacy();
			// Any other name, "fast" included, gives the fast implementation with no refresh
			// delay.
			default: return new IPLMDictionaryStreamifierFast(0);
		}
	}

	private static Path streamFile(String implementation, String name) {
		// For example ("fast", "Document_R424") gives
		// tmp/fast/StreamFiles/Document_R424_Stream.xml; an empty name makes the parent the
		// StreamFiles folder itself, which the tests list.
		return tmp.resolve(implementation).resolve("StreamFiles").resolve(name + "_Stream.xml");
	}

	private static String definition(IPLMDictionaryStreamifier streamifier, String... packages) throws Exception {
		StringWriter out = new StringWriter();
		streamifier.buildDefinitionStream(ctx, new ArrayList<>(Arrays.asList(packages)), new ArrayList<>(), out);
		return out.toString();
	}

	private static String keys(IPLMDictionaryStreamifier streamifier) throws IOException {
		StringWriter out = new StringWriter();
		streamifier.buildKeysStream(ctx, out);
		return out.toString();
	}

	private static String metadataKey(IPLMDictionaryStreamifier streamifier) throws IOException {
		String keys = keys(streamifier);
		// The keys stream ends with "PLMDictionaryMetadataKey=<key>\n". The offset 25 is the
		// length of that prefix, and length() - 1 drops the newline; an empty key therefore gives
		// "".
		return keys.substring(keys.indexOf("PLMDictionaryMetadataKey=") + 25, keys.length() - 1);
	}

	private static String cacheId(String stream) {
		// 9 is the length of "<CacheId>"; only the first CacheId element is read.
		return stream.substring(stream.indexOf("<CacheId>") + 9, stream.indexOf("</CacheId>"));
	}

	/** Adds a type to the database-defined package DemoModeler. */
	private static void addDemoModelerType(String type) throws Exception {
		MQLCommand mql = new MQLCommand();
		// The second command is what makes the type part of DemoModeler, whose package streams the
		// tests then compare.
		assertTrue(mql.executeCommand(ctx, "add type " + type + " derived DemoReference property CustomerExposition value Programmer;"), mql.getError());
		assertTrue(mql.executeCommand(ctx, "modify package DemoModeler member type " + type + ";"), mql.getError());
	}

	@ParameterizedTest
	@ValueSource(strings = { "fast", "nextGen", "refactor", "legacy" })
	void definitionStream(String implementation) throws Exception {
		IPLMDictionaryStreamifier streamifier = streamifier(implementation);
		// For "fast" the instance comes from the static factory instead, which also checks that
		// the factory returns the fast implementation.
		if (implementation.equals("fast"))
			streamifier = assertInstanceOf(IPLMDictionaryStreamifierFast.class, IPLMDictionaryStreamifier.get());
		// Read before any stream is built, so the comparison with CacheId below holds only for
		// implementations that know their key in advance.
		String key = metadataKey(streamifier);
		String stream = definition(streamifier, "PLMCORE");

		assertTrue(stream.startsWith("<?xml version=\"1.0\"?>\n<CATPLMDictionaryStream>\n<Package Name=\"PLMCORE\""), stream);
		// The -1 limit keeps trailing empty pieces, so pieces minus one counts the occurrences
		// exactly; Document must appear once.
		assertEquals(1, stream.split("<Package Name=\"Document\"", -1).length - 1, stream);
		assertTrue(stream.contains("</Package>\n<ProcedurePackage Name=\"DocumentProcedures\""), stream);
		// DemoModeler and DemoDocument appear even though only PLMCORE was asked for.
		assertTrue(stream.contains("Name=\"DemoModeler\"") && stream.contains("Name=\"DemoDocument\""), stream);
		assertTrue(stream.endsWith("</CacheId>\n</CATPLMDictionaryStream>\n"), stream);
		if (implementation.equals("fast") || implementation.equals("nextGen")) // the others know their key once they built a stream
			assertEquals(key, cacheId(stream));
		// Once a stream has been built, all four implementations agree: the admin key line, then
		// the stream's CacheId as metadata key, each ending with a newline.
		assertEquals("PLMDictionaryAdminKey=" + PLMDictionary.getDictionary().getAdminKey() + "\nPLMDictionaryMetadataKey=" + cacheId(stream) + "\n", keys(streamifier));
	}

	@ParameterizedTest
	@ValueSource(strings = { "fast", "nextGen", "refactor", "legacy" })
	void envStreamHoldsTheEnvironmentFiles(String implementation) throws Exception {
		String environment;
		try (InputStream in = getClass().getResourceAsStream("/vplm/environment/PLMDictionary.environment")) {
			environment = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		if (!implementation.equals("fast")) // all but fast drop the first line of each file
			environment = environment.substring(environment.indexOf('\n') + 1);
		StringWriter out = new StringWriter();
		streamifier(implementation).buildEnvStream(new ArrayList<>(), out);
		// The closing tag follows the file content directly, while the definition stream ends with
		// a newline.
		assertEquals("<?xml version=\"1.0\"?>\n<environments>\n" + environment + "</environments>", out.toString());
	}

	@ParameterizedTest
	@ValueSource(strings = { "refactor", "legacy" })
	void severalPackagesGiveAStreamWithoutTheERPackages(String implementation) throws Exception {
		String stream = definition(streamifier(implementation), "PLMCORE", "Document");
		assertTrue(stream.contains("<Package Name=\"Document\"") && stream.contains("<ProcedurePackage Name=\"DocumentProcedures\""), stream);
		// With two packages asked for, refactor and legacy leave DemoModeler out, although the
		// single-package stream above contains it.
		assertFalse(stream.contains("DemoModeler"), stream);
	}

	@Test
	void fastCachesERPackagesPerReleaseAndCustomPackagesPerTimeStamp() throws Exception {
		IPLMDictionaryStreamifier fast = streamifier("fast");
		String key = metadataKey(fast);
		definition(fast, "PLMCORE");
		// Document and DemoModeler are cached in files suffixed with the release R424.
		assertTrue(Files.exists(streamFile("fast", "Document_R424")) && Files.exists(streamFile("fast", "DemoModeler_R424")));
		// The DemoDeploy file is named after the metadata key minus its first five characters; a
		// key "abcdeXYZ" would give ..._DemoDeploy_XYZ_Stream.xml.
		assertTrue(Files.exists(streamFile("fast", TENANT + "_DemoDeploy_" + key.substring(5))));

		addDemoModelerType("DemoSheetFast");
		fast.invalidate(ctx, 0, null);
		// A new instance is created, and it is the one whose key and stream are compared below.
		fast = streamifier("fast");
		String newKey = metadataKey(fast);
		String stream = definition(fast, "PLMCORE");
		assertNotEquals(key, newKey);
		assertEquals(newKey, cacheId(stream));
		// DemoModeler is still served from the release file written before the type was added,
		// while the DemoDeploy file is written under the new key.
		assertFalse(stream.contains("DemoSheetFast"), "DemoModeler comes from its file of the release");
		assertTrue(Files.exists(streamFile("fast", TENANT + "_DemoDeploy_" + newKey.substring(5))));
	}

	@Test
	void nextGenKeepsOneStreamFileOfTheTimeStamp() throws Exception {
		IPLMDictionaryStreamifier nextGen = streamifier("nextGen");
		String stream = definition(nextGen, "PLMCORE");
		// nextGen writes exactly the stream it returns into a single file named after the tenant
		// and the CacheId.
		assertEquals(stream, Files.readString(streamFile("nextGen", TENANT + "_" + cacheId(stream))));

		addDemoModelerType("DemoSheetNextGen");
		assertEquals(stream, definition(streamifier("nextGen"), "PLMCORE"), "a new streamifier reads the file");
		// Invalidates the first instance, which must then rebuild from the database.
		nextGen.invalidate(ctx, 0, null);
		String newStream = definition(nextGen, "PLMCORE");
		assertTrue(newStream.contains("Name=\"DemoSheetNextGen\""), newStream);
		assertNotEquals(cacheId(stream), cacheId(newStream));
		assertEquals(cacheId(newStream), metadataKey(nextGen));
		try (Stream<Path> files = Files.list(streamFile("nextGen", "").getParent())) {
			// After the rebuild, the folder holds only the file of the new CacheId; the old file
			// is gone.
			assertEquals(List.of(streamFile("nextGen", TENANT + "_" + cacheId(newStream))), files.toList());
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "refactor", "legacy" })
	void refactorAndLegacyKeyTheStreamByItsContent(String implementation) throws Exception {
		IPLMDictionaryStreamifier streamifier = streamifier(implementation);
		String stream = definition(streamifier, "PLMCORE");
		String type = "DemoSheet" + implementation;
		addDemoModelerType(type);
		// The same instance returns the same stream, although the database now holds the new type.
		assertEquals(stream, definition(streamifier, "PLMCORE"), "the database packages are kept until invalidated");

		streamifier.invalidate(ctx, 0, null);
		// After invalidate, legacy reports an empty metadata key, while refactor keeps the old
		// CacheId until it builds again.
		assertEquals(implementation.equals("legacy") ? "" : cacheId(stream), metadataKey(streamifier));
		String newStream = definition(streamifier, "PLMCORE");
		assertTrue(newStream.contains("Name=\"" + type + "\""), newStream);
		assertNotEquals(cacheId(stream), cacheId(newStream));
		assertEquals(cacheId(newStream), metadataKey(streamifier));
	}

	@ParameterizedTest
	@ValueSource(strings = { "refactor", "legacy" })
	void metadataCompileWritesTheStreamFileOfTheTenant(String implementation) throws Exception {
		// Enables the tenant stream file; cleared in finally so the other tests run without it.
		System.setProperty("EnableMetadataCompile", "true");
		try {
			IPLMDictionaryStreamifier streamifier = streamifier(implementation);
			String stream = definition(streamifier, "PLMCORE");
			Path file;
			try (Stream<Path> files = Files.list(streamFile(implementation, "").getParent())) {
				// Takes the first file in the folder; the checks below expect it to be the tenant
				// file.
				file = files.findFirst().orElseThrow();
			}
			String[] name = file.getFileName().toString().split("_"); // tenant, time stamp, admin changes, "Stream.xml"
			assertEquals(TENANT, name[0]);
			assertEquals(stream, Files.readString(file));
			// The second instance uses the same implementation folder, so it finds this file.
			assertEquals(cacheId(stream), metadataKey(streamifier(implementation)), "a new streamifier reads the key from the file");
			// Truncates the file to zero bytes, so the next build must write it again.
			Files.write(file, new byte[0]);
			assertEquals(stream, definition(streamifier, "PLMCORE"), "an emptied stream file is written again");
			assertEquals(stream, Files.readString(file));

			// Passing a new time stamp with the same admin-changes part moves the content to a
			// file carrying the new time stamp, and the old name disappears.
			assertTrue(streamifier.tenantUpdate(TENANT, "1800000000000", name[2]));
			assertFalse(Files.exists(file));
			assertEquals(stream, Files.readString(streamFile(implementation, TENANT + "_1800000000000_" + name[2])));
		} finally {
			System.clearProperty("EnableMetadataCompile");
		}
	}
}
