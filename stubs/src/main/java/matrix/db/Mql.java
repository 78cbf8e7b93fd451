/*
 * Stand-in for the ENOVIA server (not part of the ADK's API): the entry to the in-memory store and its MQL
 * interpreter that every Context of the JVM shares.
 */
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;

final class Mql {
	private Mql() {
	}

	static void connect(Context context) throws MatrixException {
		throw new MatrixException("MQL engine not available yet");
	}

	static void begin(Context context) throws MatrixException {
	}

	static void end(Context context, boolean commit) throws MatrixException {
	}

	static String execute(Context context, String command, List<String> args) throws MatrixException {
		throw new MatrixException("MQL engine not available yet: " + command);
	}
}
