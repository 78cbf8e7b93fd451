/* Stand-in for the ENOVIA server's Java ADK: what the schema's admin objects (types, interfaces, relationships, path types, policies, vaults) share, read from the store. */
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

abstract class SchemaObject {
	private final String _kind;
	final String _name;

	SchemaObject(String kind, String name) {
		_kind = kind;
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void open(Context context, boolean update) throws MatrixException {
		Mql.get(context, _kind, _name);
	}

	public boolean isAbstract(Context context) throws MatrixException {
		return Mql.get(context, _kind, _name).is("abstract");
	}

	/** The direct parent (empty for a root). */
	public StringList getParents(Context context) throws MatrixException {
		return new StringList(Mql.get(context, _kind, _name).list("derived"));
	}

	List<String> childNames(Context context) throws MatrixException {
		return MqlInterpreter.children(context, _kind, _name);
	}

	String get(Context context, String select) throws MatrixException {
		return Mql.get(context, _kind, _name).get(select);
	}
}
