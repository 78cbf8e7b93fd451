/* Stand-in for the ENOVIA server's Java ADK (matrix.db.BusinessObjectWithSelect): a business object of the store found by a query. */
package matrix.db;

import java.util.List;

import matrix.util.MatrixException;

public class BusinessObjectWithSelect {
	private final String _id;

	BusinessObjectWithSelect(MqlObject bus) {
		_id = bus.name;
	}

	public String getObjectId() {
		return _id;
	}

	public boolean exists(Context context) throws MatrixException {
		return Mql.find("bus", _id) != null;
	}

	public void addBusinessInterface(Context context, BusinessInterface businessInterface) throws MatrixException {
		Mql.execute(context, "modify bus $1 add interface $2", List.of(_id, businessInterface.getName()));
	}
}
