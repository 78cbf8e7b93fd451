/*
 * Stand-in for the ENOVIA server's Java ADK (matrix.db.JPO): calls a Java program object on the server.
 * The one JPO the code calls is emxPLMDictionaryProgram's runCommand: it runs the MQL script it is handed (one
 * command a line) through the store's interpreter and returns the error text, blank when all ran.
 */
package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.Map;

import matrix.util.MatrixException;

public class JPO {
	private JPO() {
	}

	/** The arguments (a serializable object, a HashMap here) packed as the server receives them. */
	public static String[] packArgs(Object args) throws MatrixException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject((Serializable) args);
		} catch (IOException | ClassCastException e) {
			throw new MatrixException(e);
		}
		return new String[] { Base64.getEncoder().encodeToString(bytes.toByteArray()) };
	}

	private static Object unpackArgs(String[] args) throws MatrixException {
		try (ObjectInputStream in = new ObjectInputStream(
				new ByteArrayInputStream(Base64.getDecoder().decode(args[0])))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			throw new MatrixException(e);
		}
	}

	public static Object invoke(Context context, String program, String[] initArgs, String method, String[] args,
			Class<?> returnType) throws MatrixException {
		String name = program.endsWith("_mxJPO") ? program.substring(0, program.length() - 6) : program;
		Mql.get(context, "program", name);
		if (!"emxPLMDictionaryProgram".equals(name) || !"runCommand".equals(method))
			throw new MatrixException("Error: #1500040: method " + method + " not found in program " + program);
		Map<?, ?> arguments = (Map<?, ?>) unpackArgs(args);
		return Mql.runScript(context, String.valueOf(arguments.get("mqlCmd")));
	}
}
