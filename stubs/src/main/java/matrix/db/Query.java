/* Stand-in for the ENOVIA server's Java ADK (matrix.db.Query): a query on the business objects of the store. */
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query {
	private String _type = "*";
	private String _name = "*";
	private String _revision = "*";
	private String _where = "";

	public Query() {
	}

	public void setBusinessObjectType(String type) {
		_type = type;
	}

	public void setBusinessObjectName(String name) {
		_name = name;
	}

	public void setBusinessObjectRevision(String revision) {
		_revision = revision;
	}

	public void setWhereExpression(String where) {
		_where = where;
	}

	public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		QueryIterator result = new QueryIterator();
		// Selects and page size are ignored; every match is loaded at once, unlike the ADK, which
		// fetches pages.
		for (MqlObject bus : MqlInterpreter.query(context, "bus", _type, _name, _revision, _where))
			result.add(new BusinessObjectWithSelect(bus));
		return result;
	}
}
