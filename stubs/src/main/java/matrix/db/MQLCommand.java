/* Stand-in for the ENOVIA server's Java ADK (matrix.db.MQLCommand): runs one MQL command on the server (see Mql). */
package matrix.db;

import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import matrix.util.MatrixException;

public class MQLCommand {
	private String _result = "";
	private String _error = "";

	public MQLCommand() {
	}

	public boolean executeCommand(Context context, String command) throws MatrixException {
		return executeCommand(context, command, Collections.emptyList());
	}

	public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
		return executeCommand(context, command, Arrays.asList(args));
	}

	public boolean executeCommand(Context context, String command, List<String> args) throws MatrixException {
		return executeCommand(context, false, false, false, command, args);
	}

	/**
	 * This stub ignores historyOff, triggerOff and urlEncode, which the ADK's MQLCommand applies
	 * to the command it runs.
	 */
	public boolean executeCommand(Context context, boolean historyOff, boolean triggerOff, boolean urlEncode,
			String command, List<String> args) throws MatrixException {
		try {
			_result = Mql.execute(context, command, args);
			_error = "";
			return true;
		} catch (MatrixException e) {
			_result = "";
			_error = e.getMessage();
			return false;
		}
	}

	/** The output, newlines kept. */
	public String getResult() {
		return _result;
	}

	public String getError() {
		return _error;
	}

	public static Reader runCommandStream(Context context, String command, String... args) throws MatrixException {
		return new StringReader(Mql.execute(context, command, Arrays.asList(args)));
	}
}
