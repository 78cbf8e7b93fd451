/* Stand-in for the ENOVIA server's Java ADK (matrix.db.Environment): the server's environment variables (Sys.getEnv). */
package matrix.db;

import com.matrixone.jsystem.util.Sys;

import matrix.util.MatrixException;

public class Environment {
	private Environment() {
	}

	public static String getValue(Context context, String name) throws MatrixException {
		String value = Sys.getEnv(name);
		return value == null ? "" : value;
	}
}
