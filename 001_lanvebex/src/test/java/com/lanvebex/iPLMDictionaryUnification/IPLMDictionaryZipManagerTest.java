/*
 * Tests IPLMDictionaryZipManager: zipping a folder to a file or to bytes, zipping a list of files
 * by name, extracting into a folder under java.io.tmpdir (optionally with a suffix on each name),
 * refusing entries that point outside that folder, and round-tripping compressed strings. It also
 * checks IPLMDictionaryAttributeAliasing's two-way name mapping. Before each test java.io.tmpdir
 * is pointed into the test's own temporary folder and restored afterwards, so the extraction paths
 * readZip returns can be made relative with getCustoTmpDir and compared with their content.
 */
package com.lanvebex.iPLMDictionaryUnification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IPLMDictionaryZipManager and IPLMDictionaryAttributeAliasing. */
class IPLMDictionaryZipManagerTest {
	private final IPLMDictionaryZipManager _zip = new IPLMDictionaryZipManager();
	@TempDir
	Path _dir;
	private Path _folder;
	private String _tmpDir;

	/** A folder to zip; the extraction folder (DictionaryXChange in java.io.tmpdir) goes to the test's own folder. */
	@BeforeEach
	void writeFolder() throws Exception {
		// System.setProperty returns the previous value, which is kept for restoring after the
		// test.
		_tmpDir = System.setProperty("java.io.tmpdir", Files.createDirectories(_dir.resolve("tmp")).toString());
		_folder = Files.createDirectories(_dir.resolve("in"));
		Files.writeString(_folder.resolve("a.txt"), "alpha");
		// A file in a subfolder checks that zipping keeps the relative path sub/b.txt.
		Files.writeString(Files.createDirectories(_folder.resolve("sub")).resolve("b.txt"), "beta\ngamma");
	}

	@AfterEach
	void restoreTmpDir() {
		System.setProperty("java.io.tmpdir", _tmpDir);
	}

	/** Extracted file (relative to the extraction folder) -> content. */
	TreeMap<String, String> extracted(List<String> files) throws Exception {
		TreeMap<String, String> contents = new TreeMap<>();
		for (String file : files)
			contents.put(file.substring(_zip.getCustoTmpDir().length()), Files.readString(Path.of(file)));
		return contents;
	}

	@Test
	void zipsAFolderAndReadsItBack() throws Exception {
		String zip = _dir.resolve("folder.zip").toString();
		_zip.createZip(_folder.toString(), zip, true);
		assertEquals(Map.of("a.txt", "alpha", "sub/b.txt", "beta\ngamma"), extracted(_zip.readZip(zip, true, null)));
		// The third argument is appended to every extracted name, giving a.txt.x.
		assertEquals(Map.of("a.txt.x", "alpha", "sub/b.txt.x", "beta\ngamma"), extracted(_zip.readZip(zip, false, ".x")));
		// A source path ending with a separator gives the same entry names.
		_zip.createZip(_folder + File.separator, zip, true);
		assertEquals(Map.of("a.txt", "alpha", "sub/b.txt", "beta\ngamma"), extracted(_zip.readZip(zip, true, null)));
	}

	@Test
	void directoryEntriesBecomeFolders() throws Exception {
		Path zip = _dir.resolve("folders.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			// The directory entry comes first; putNextEntry closes the previous entry, so no
			// closeEntry call is needed.
			out.putNextEntry(new ZipEntry("sub/"));
			out.putNextEntry(new ZipEntry("sub/b.txt"));
			out.write('b');
		}
		byte[] bytes = Files.readAllBytes(zip);
		// The two file variants and the byte-range variant must all create the folder and extract
		// the same single file.
		for (List<String> files : List.of(_zip.readZip(zip.toString(), true, null), _zip.readZip(zip.toString(), false, null),
				_zip.readZip(bytes, 0, bytes.length, null)))
			assertEquals(Map.of("sub/b.txt", "b"), extracted(files));
	}

	@Test
	void zipsFilesInMemoryByTheirNames() throws Exception {
		byte[] folder = _zip.createZip(_folder.toString());
		// Zipping a folder in memory keeps only its top-level file; the sub folder is not in the
		// result.
		assertEquals(Map.of("a.txt", "alpha"), extracted(_zip.readZip(folder, 0, folder.length, null)));
		byte[] files = _zip.createZip(new ArrayList<>(List.of(_folder.resolve("sub/b.txt").toString())));
		// Zipped by name, a file lands at the root as b.txt, without its folder.
		assertEquals(Map.of("b.txt", "beta\ngamma"), extracted(_zip.readZip(files, 0, files.length, null)));
	}

	@Test
	void anEntryOutsideTheExtractionFolderIsRefused() throws Exception {
		Path zip = _dir.resolve("slip.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			// The ../ prefix would resolve outside the extraction folder.
			out.putNextEntry(new ZipEntry("../slip.txt"));
			out.write(1);
		}
		assertTrue(assertThrows(Exception.class, () -> _zip.readZip(zip.toString(), true, null)).getMessage().startsWith("Invalid zip entry"));
		assertTrue(assertThrows(Exception.class, () -> _zip.readZip(zip.toString(), false, null)).getMessage().startsWith("Invalid zip entry"));
	}

	@Test
	void stringsRoundTripWithTheirLineBreaks() throws Exception {
		// Non-ASCII characters and line breaks must survive the round trip.
		String text = "<Package Name=\"été\">\n  <Class/>\n</Package>\n";
		assertEquals(text, _zip.unzipFromString(_zip.zipToString(text)));
	}

	@Test
	void attributeNamesAliasBothWays() {
		for (String name : List.of("originated", "modified", "reserved", "reservedby", "logicalid", "physicalid", "organization", "maturity", "project", "revision"))
			assertEquals(name, IPLMDictionaryAttributeAliasing.getTargetName(IPLMDictionaryAttributeAliasing.getOriginName(name)));
		assertEquals("V_version", IPLMDictionaryAttributeAliasing.getOriginName("revision"));
		assertEquals("C_created", IPLMDictionaryAttributeAliasing.getOriginName("originated"));
		// A name with no alias comes back unchanged in either direction, as owner and
		// V_description show.
		assertEquals("owner", IPLMDictionaryAttributeAliasing.getOriginName("owner"));
		assertEquals("V_description", IPLMDictionaryAttributeAliasing.getTargetName("V_description"));
	}
}
