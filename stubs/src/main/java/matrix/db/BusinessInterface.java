/* Stand-in for the ENOVIA server's Java ADK (matrix.db.BusinessInterface): an interface of the schema, read from the store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class BusinessInterface extends SchemaObject {
	private final Vault _vault;

	public BusinessInterface(String name, Vault vault) {
		super("interface", name);
		_vault = vault;
	}

	public Vault getVault() {
		return _vault;
	}

	public List<BusinessInterface> getChildren(Context context) throws MatrixException {
		List<BusinessInterface> children = new ArrayList<>();
		for (String child : childNames(context))
			children.add(new BusinessInterface(child, _vault));
		return children;
	}
}
