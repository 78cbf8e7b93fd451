/* Stand-in for the ENOVIA server's Java ADK (matrix.db.VaultList): a list of vaults. */
package matrix.db;

import java.util.ArrayList;

public class VaultList extends ArrayList<Vault> {
	private static final long serialVersionUID = 1L;

	/** The vault of that name, or null. */
	public Vault find(String name) {
		for (Vault vault : this)
			if (vault.getName().equals(name))
				return vault;
		return null;
	}
}
