/* Stand-in for the ENOVIA server's Java ADK (matrix.db.BusinessType): a business type of the schema, read from the store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessType {
	private final String _name;
	private final Vault _vault;

	public BusinessType(String name, Vault vault) {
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
		Mql.get(context, "type", _name);
	}

	public boolean isAbstract(Context context) throws MatrixException {
		return Mql.get(context, "type", _name).is("abstract");
	}

	/** The direct parent (empty for a root type). */
	public StringList getParents(Context context) throws MatrixException {
		return new StringList(Mql.get(context, "type", _name).list("derived"));
	}

	public List<BusinessType> getChildren(Context context) throws MatrixException {
		List<BusinessType> children = new ArrayList<>();
		for (String child : MqlInterpreter.children(context, "type", _name))
			children.add(new BusinessType(child, _vault));
		return children;
	}

	public List<BusinessType> getChildren(Context context, String vaultName) throws MatrixException {
		return getChildren(context);
	}
}
