package com.lanvebex.iPLMDictionaryUnification;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import matrix.db.Context;
import matrix.db.Mql;

import org.junit.jupiter.api.function.Executable;

/**
 * The sample store of the JSON layer's tests: a fresh one, with its own dictionary cache folder (java.io.tmpdir)
 */
final class IPLMDictionaryJsonTestStore {
	/**
	 * Read at class load, before any test points java.io.tmpdir elsewhere, so restore() can put it
	 * back.
	 */
	static final String TMPDIR = System.getProperty("java.io.tmpdir");

	private IPLMDictionaryJsonTestStore() {
	}

	static Context store(Path folders) throws Exception {
		freshCache(folders);
		// Reset before connecting, so the new context starts on a fresh sample store.
		Mql.reset();
		final Context context = new Context("");
		context.connect();
		return context;
	}

	/** An empty dictionary cache folder: the next read does not find the files of a former run */
	static void freshCache(Path folders) throws Exception {
		// createTempDirectory picks a new name on every call, so the cache folder is always empty.
		System.setProperty("java.io.tmpdir", Files.createTempDirectory(folders, "server").toString());
	}

	static void restore() {
		System.setProperty("java.io.tmpdir", TMPDIR);
		Mql.reset();
	}

	static String mql(Context context, String command, String... args) throws Exception {
		return MqlUtil.mqlCommand(context, command, args);
	}

	/** JSON written with ' for " */
	static JsonObject json(String text) {
		// Every ' becomes ", so text written this way cannot hold a literal apostrophe.
		return Json.createReader(new StringReader(text.replace('\'', '"'))).readObject();
	}

	/** The HTTP status of the IPLMDictionaryJsonException that the call throws */
	static int status(Executable call) {
		// Fails the test if the call returns normally or throws another type.
		return assertThrows(IPLMDictionaryJsonException.class, call).asResponse().getStatus();
	}

	static JsonObject entity(JsonObject dictionary, String kind, String name) {
		// Returns null for an unknown name; an unknown kind throws NullPointerException.
		return dictionary.getJsonObject("Dictionary").getJsonObject(kind).getJsonObject(name);
	}
}
