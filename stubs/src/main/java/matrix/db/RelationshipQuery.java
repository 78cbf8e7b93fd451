/* Stand-in for the ENOVIA server's Java ADK (matrix.db.RelationshipQuery): a query on the connections of the store. */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQuery {
	private String _type = "*";
	private String _name = "*";
	private String _where = "";

	public RelationshipQuery() {
	}

	public void setRelationshipType(String type) {
		_type = type;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setWhereExpression(String where) {
		_where = where;
	}

	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize)
			throws MatrixException {
		RelationshipQueryIterator result = new RelationshipQueryIterator();
		// The page size is ignored; every match is loaded at once, unlike the ADK, which fetches
		// pages.
		for (MqlObject connection : MqlInterpreter.query(context, "connection", _type, _name, "*", _where))
			result.add(new RelationshipWithSelect(context, connection, selects));
		return result;
	}
}
