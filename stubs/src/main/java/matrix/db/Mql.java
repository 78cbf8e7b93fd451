/*
 * Stand-in for the ENOVIA server (not part of the ADK's API): the in-memory store that every Context of the JVM
 * shares, and the entry to its MQL interpreter (MqlInterpreter).
 * The store is filled on the first connect by running, through the same interpreter, the MQL schema file named by
 * the setting ENOVIA_SCHEMA (a JVM system property or an environment variable, read with Sys.getEnv); when it is
 * unset, the sample schema shipped as the classpath resource /enovia/schema.mql.
 */
package matrix.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.matrixone.jsystem.util.Sys;

import matrix.util.MatrixException;

public final class Mql {
	/** The setting that names the schema file. */
	public static final String SCHEMA_SETTING = "ENOVIA_SCHEMA";

	/** kind -> name -> object; null until the first connect. */
	static Map<String, TreeMap<String, MqlObject>> store;
	private static Map<String, TreeMap<String, MqlObject>> snapshot;
	private static Context snapshotOwner;
	private static long nextId = 1000;

	private Mql() {
	}

	/** Forgets the store: the next connect loads the schema file again (for tests). */
	public static synchronized void reset() {
		store = null;
		snapshot = null;
		snapshotOwner = null;
	}

	static synchronized void connect(Context context) throws MatrixException {
		if (store != null)
			return;
		store = new HashMap<>();
		String file = Sys.getEnv(SCHEMA_SETTING);
		String text;
		try {
			if (file != null && !file.isEmpty())
				text = Files.readString(Path.of(file), StandardCharsets.UTF_8);
			else
				try (InputStream in = Mql.class.getResourceAsStream("/enovia/schema.mql")) {
					if (in == null)
						throw new MatrixException("Error: #1500001: no schema: set " + SCHEMA_SETTING);
					text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
		} catch (IOException e) {
			store = null;
			throw new MatrixException("Error: #1500001: cannot read the schema " + file + ": " + e.getMessage());
		}
		String errors = new MqlInterpreter(context).runScript(text);
		if (!errors.isEmpty()) {
			store = null;
			throw new MatrixException(errors);
		}
	}

	private static Map<String, TreeMap<String, MqlObject>> copyStore() {
		Map<String, TreeMap<String, MqlObject>> copy = new HashMap<>();
		store.forEach((kind, objects) -> {
			TreeMap<String, MqlObject> c = new TreeMap<>();
			objects.forEach((name, o) -> c.put(name, o.copy()));
			copy.put(kind, c);
		});
		return copy;
	}

	/** A transaction starts: keep a copy of the store to go back to on abort. */
	static synchronized void begin(Context context) throws MatrixException {
		checkConnected();
		if (snapshot == null) {
			snapshot = copyStore();
			snapshotOwner = context;
		}
	}

	static synchronized void end(Context context, boolean commit) {
		if (snapshotOwner != context)
			return;
		if (!commit && snapshot != null)
			store = snapshot;
		snapshot = null;
		snapshotOwner = null;
	}

	static synchronized String execute(Context context, String command, List<String> args) throws MatrixException {
		checkConnected();
		return new MqlInterpreter(context).execute(command, args);
	}

	static void checkConnected() throws MatrixException {
		if (store == null)
			throw new MatrixException("Error: #1500002: not connected to the server");
	}

	/** Runs an MQL script (one command a line); the error text, "" when all ran. */
	static synchronized String runScript(Context context, String script) throws MatrixException {
		checkConnected();
		return new MqlInterpreter(context).runScript(script);
	}

	static synchronized String newId() {
		return "1." + (nextId++);
	}

	// ---- access to the store --------------------------------------------------------------------------------------

	static TreeMap<String, MqlObject> all(String kind) {
		return store.computeIfAbsent(kind, k -> new TreeMap<>());
	}

	static MqlObject find(String kind, String name) {
		return store == null ? null : all(kind).get(name);
	}

	/** The object, or the error the server gives for an unknown one. */
	static synchronized MqlObject get(Context context, String kind, String name) throws MatrixException {
		checkConnected();
		MqlObject o = find(kind, name);
		if (o == null)
			throw notFound(kind, name);
		return o;
	}

	static MatrixException notFound(String kind, String name) {
		String k = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
		return new MatrixException("Error: #1500029: " + k + " '" + name + "' does not exist");
	}
}
