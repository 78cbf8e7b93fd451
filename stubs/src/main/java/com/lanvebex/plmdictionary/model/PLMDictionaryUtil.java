/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryUtil): date conversion. */
package com.lanvebex.plmdictionary.model;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

public class PLMDictionaryUtil {
	private PLMDictionaryUtil() {
	}

	/** A date of the server (its generic format, DateFormatUtil) in seconds since 1970; a number is kept as it is. */
	public static String convertM1DateToSeconds(Context context, String m1Date) throws MatrixException {
		if (m1Date == null || m1Date.isEmpty() || m1Date.matches("-?\\d+"))
			return m1Date;
		return Long.toString(DateFormatUtil.parseGeneric(m1Date).getTime() / 1000);
	}
}
