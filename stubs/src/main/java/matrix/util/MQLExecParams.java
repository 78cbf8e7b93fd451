/* Stand-in for the ENOVIA server's Java ADK (matrix.util.MQLExecParams): a fluent way to run one MQL command. */
package matrix.util;

import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class MQLExecParams {
	private String _command = "";
	private List<String> _args = List.of();
	private boolean _historyOff;
	private boolean _triggerOff;

	private MQLExecParams() {
	}

	public static MQLExecParams getParams() {
		return new MQLExecParams();
	}

	public MQLExecParams setCmd(String command) {
		_command = command;
		return this;
	}

	public MQLExecParams setArgs(String... args) {
		_args = Arrays.asList(args);
		return this;
	}

	public MQLExecParams setHistoryOff(boolean historyOff) {
		_historyOff = historyOff;
		return this;
	}

	public MQLExecParams setTriggerOff(boolean triggerOff) {
		_triggerOff = triggerOff;
		return this;
	}

	/** The output of the command, without its trailing line end; an MQL error is thrown. */
	public String exec(Context context) throws MatrixException {
		MQLCommand command = new MQLCommand();
		if (!command.executeCommand(context, _historyOff, _triggerOff, false, _command, _args))
			throw new MatrixException(command.getError());
		return command.getResult().trim();
	}
}
