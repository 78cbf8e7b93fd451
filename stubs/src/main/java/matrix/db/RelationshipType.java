/* Stand-in for the ENOVIA server's Java ADK (matrix.db.RelationshipType): a relationship of the schema, read from the store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class RelationshipType extends SchemaObject {
	public RelationshipType(String name) {
		super("relationship", name);
	}

	public List<RelationshipType> getChildren(Context context) throws MatrixException {
		List<RelationshipType> children = new ArrayList<>();
		for (String child : childNames(context))
			children.add(new RelationshipType(child));
		return children;
	}

	public int getToCardinality(Context context, boolean update) throws MatrixException {
		return cardinality(get(context, "tocardinality"));
	}

	public int getFromCardinality(Context context, boolean update) throws MatrixException {
		return cardinality(get(context, "fromcardinality"));
	}

	/** 1 for "one", 2 for "many" (the default). */
	private static int cardinality(String value) {
		return "one".equalsIgnoreCase(value) ? 1 : 2;
	}
}
