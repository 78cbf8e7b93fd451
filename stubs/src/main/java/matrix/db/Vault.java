/* Stand-in for the ENOVIA server's Java ADK (matrix.db.Vault): a vault of the server, read from the store. */
package matrix.db;

import matrix.util.MatrixException;

public class Vault extends SchemaObject {
	public Vault(String name) {
		super("vault", name);
	}

	public String getDescription(Context context) throws MatrixException {
		return get(context, "description");
	}

	public String getHost(Context context) throws MatrixException {
		return get(context, "host");
	}

	public String getPath(Context context) throws MatrixException {
		return get(context, "path");
	}

	public static VaultList getVaults(Context context, boolean update) throws MatrixException {
		VaultList vaults = new VaultList();
		for (String name : MqlInterpreter.names(context, "vault"))
			vaults.add(new Vault(name));
		return vaults;
	}
}
