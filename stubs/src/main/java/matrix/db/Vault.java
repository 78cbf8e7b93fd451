/* Stand-in for the ENOVIA server's Java ADK (matrix.db.Vault): a vault of the server, read from the store. */
package matrix.db;

import matrix.util.MatrixException;

public class Vault {
	private final String _name;

	public Vault(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public String getDescription(Context context) throws MatrixException {
		return Mql.get(context, "vault", _name).get("description");
	}

	public String getHost(Context context) throws MatrixException {
		return Mql.get(context, "vault", _name).get("host");
	}

	public String getPath(Context context) throws MatrixException {
		return Mql.get(context, "vault", _name).get("path");
	}

	public static VaultList getVaults(Context context, boolean update) throws MatrixException {
		VaultList vaults = new VaultList();
		for (String name : MqlInterpreter.names(context, "vault"))
			vaults.add(new Vault(name));
		return vaults;
	}
}
