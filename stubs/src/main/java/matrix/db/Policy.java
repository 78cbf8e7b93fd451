/* Stand-in for the ENOVIA server's Java ADK (matrix.db.Policy): a policy of the schema, read from the store. */
package matrix.db;

import matrix.util.MatrixException;

public class Policy {
	private final String _name;

	public Policy(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public String getDescription(Context context) throws MatrixException {
		return Mql.get(context, "policy", _name).get("description");
	}

	public String getSequence(Context context) throws MatrixException {
		return Mql.get(context, "policy", _name).get("sequence");
	}

	/** The first revision of the sequence ("A" for "A,B,C"). */
	public String getFirstInSequence(Context context) throws MatrixException {
		String sequence = getSequence(context);
		int end = sequence.indexOf(',');
		return end < 0 ? sequence : sequence.substring(0, end);
	}
}
