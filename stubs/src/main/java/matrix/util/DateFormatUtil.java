/* Stand-in for the ENOVIA server's Java ADK (matrix.util.DateFormatUtil): the server's generic date format (MM/dd/yyyy hh:mm:ss a, UTC). */
package matrix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatUtil {
	private DateFormatUtil() {
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static Date parseGeneric(String date) throws MatrixException {
		try {
			return format().parse(date);
		} catch (ParseException e) {
			throw new MatrixException("Error: #1500050: invalid date '" + date + "'");
		}
	}

	public static String parseDateIntoGeneric(Date date) {
		return format().format(date);
	}
}
