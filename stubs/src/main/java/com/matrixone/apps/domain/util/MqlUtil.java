/* Stand-in for the ENOVIA server's application framework (com.matrixone.apps.domain.util.MqlUtil): runs MQL, output trimmed, errors thrown. */
package com.matrixone.apps.domain.util;

import java.util.Arrays;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MqlUtil {
	private MqlUtil() {
	}

	public static String mqlCommand(Context context, String command, String... args) throws FrameworkException {
		return mqlCommand(context, false, command, false, args);
	}

	public static String mqlCommand(Context context, String command, boolean urlEncode, String... args)
			throws FrameworkException {
		return mqlCommand(context, false, command, urlEncode, args);
	}

	/** urlEncode only says how the arguments travel to the server: they reach the command unchanged. */
	public static String mqlCommand(Context context, boolean historyOff, String command, boolean urlEncode,
			String... args) throws FrameworkException {
		MQLCommand mql = new MQLCommand();
		try {
			if (!mql.executeCommand(context, historyOff, false, urlEncode, command, Arrays.asList(args)))
				throw new FrameworkException(mql.getError());
		} catch (FrameworkException e) {
			throw e;
		} catch (MatrixException e) {
			throw new FrameworkException(e);
		}
		return mql.getResult().trim();
	}
}
