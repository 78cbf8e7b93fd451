/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryUtil): date conversion. */
package com.lanvebex.plmdictionary.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMDictionaryUtil {
	private PLMDictionaryUtil() {
	}

	/** A date of the server ("MM/dd/yyyy hh:mm:ss a") in seconds since 1970; a number is kept as it is. */
	public static String convertM1DateToSeconds(Context context, String m1Date) throws MatrixException {
		if (m1Date == null || m1Date.isEmpty() || m1Date.matches("-?\\d+"))
			return m1Date;
		try {
			return Long.toString(new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US).parse(m1Date).getTime() / 1000);
		} catch (ParseException e) {
			throw new MatrixException(e);
		}
	}
}
