/* Stand-in for the ENOVIA server's Java ADK (matrix.db.BusinessInterface): an interface of the schema, read from the store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessInterface {
	private final String _name;
	private final Vault _vault;

	public BusinessInterface(String name, Vault vault) {
		_name = name;
		_vault = vault;
	}

	public String getName() {
		return _name;
	}

	public Vault getVault() {
		return _vault;
	}

	public void open(Context context, boolean update) throws MatrixException {
		Mql.get(context, "interface", _name);
	}

	public boolean isAbstract(Context context) throws MatrixException {
		return Mql.get(context, "interface", _name).is("abstract");
	}

	public StringList getParents(Context context) throws MatrixException {
		return new StringList(Mql.get(context, "interface", _name).list("derived"));
	}

	public List<BusinessInterface> getChildren(Context context) throws MatrixException {
		List<BusinessInterface> children = new ArrayList<>();
		for (String child : MqlInterpreter.children(context, "interface", _name))
			children.add(new BusinessInterface(child, _vault));
		return children;
	}
}
