/* Stand-in for the ENOVIA server's Java ADK (matrix.db.RelationshipType): a relationship of the schema, read from the store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipType {
	private final String _name;

	public RelationshipType(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void open(Context context, boolean update) throws MatrixException {
		Mql.get(context, "relationship", _name);
	}

	public boolean isAbstract(Context context) throws MatrixException {
		return Mql.get(context, "relationship", _name).is("abstract");
	}

	public StringList getParents(Context context) throws MatrixException {
		return new StringList(Mql.get(context, "relationship", _name).list("derived"));
	}

	public List<RelationshipType> getChildren(Context context) throws MatrixException {
		List<RelationshipType> children = new ArrayList<>();
		for (String child : MqlInterpreter.children(context, "relationship", _name))
			children.add(new RelationshipType(child));
		return children;
	}

	public int getToCardinality(Context context, boolean update) throws MatrixException {
		return cardinality(Mql.get(context, "relationship", _name).get("tocardinality"));
	}

	public int getFromCardinality(Context context, boolean update) throws MatrixException {
		return cardinality(Mql.get(context, "relationship", _name).get("fromcardinality"));
	}

	/** 1 for "one", 2 for "many" (the default). */
	private static int cardinality(String value) {
		return "one".equalsIgnoreCase(value) ? 1 : 2;
	}
}
