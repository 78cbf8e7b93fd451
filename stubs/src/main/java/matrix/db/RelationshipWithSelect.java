/* Stand-in for the ENOVIA server's Java ADK (matrix.db.RelationshipWithSelect): a connection of the store with the values selected by a query. */
package matrix.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class RelationshipWithSelect {
	private final String _id;
	private final Map<String, String> _selectData = new HashMap<>();

	RelationshipWithSelect(Context context, MqlObject connection, Iterable<String> selects) throws MatrixException {
		_id = connection.name;
		for (String select : selects)
			_selectData.put(select, String.join(",", MqlInterpreter.select(context, connection, select)));
	}

	public String getSelectData(String select) {
		return _selectData.get(select);
	}

	public void addBusinessInterface(Context context, BusinessInterface businessInterface) throws MatrixException {
		Mql.execute(context, "modify connection $1 add interface $2", List.of(_id, businessInterface.getName()));
	}
}
