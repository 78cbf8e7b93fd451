/* Stand-in for the ENOVIA server's Java ADK (matrix.db.Program): a program of the schema and its kind. */
package matrix.db;

import matrix.util.MatrixException;

public class Program {
	private final String _name;
	private final boolean _java;
	private final boolean _mql;
	private final boolean _ekl;

	public Program(String name, boolean isMethod, boolean isWizard, boolean usesInterface, boolean isAll, boolean isJava,
			boolean isMql, boolean isBvl, boolean isEkl) {
		_name = name;
		_java = isJava;
		_mql = isMql;
		_ekl = isEkl;
	}

	public void open(Context context) throws MatrixException {
		Mql.get(context, "program", _name);
	}

	public String getName() {
		return _name;
	}

	public boolean isEklProgram() {
		return _ekl;
	}

	public boolean isJavaProgram() {
		return _java;
	}

	public boolean isMqlProgram() {
		return _mql;
	}
}
