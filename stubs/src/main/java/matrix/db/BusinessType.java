/* Stand-in for the ENOVIA server's Java ADK (matrix.db.BusinessType): a business type of the schema, read from the store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class BusinessType extends SchemaObject {
	private final Vault _vault;

	public BusinessType(String name, Vault vault) {
		super("type", name);
		_vault = vault;
	}

	public Vault getVault() {
		return _vault;
	}

	public List<BusinessType> getChildren(Context context) throws MatrixException {
		List<BusinessType> children = new ArrayList<>();
		for (String child : childNames(context))
			children.add(new BusinessType(child, _vault));
		return children;
	}

	public List<BusinessType> getChildren(Context context, String vaultName) throws MatrixException {
		return getChildren(context);
	}
}
