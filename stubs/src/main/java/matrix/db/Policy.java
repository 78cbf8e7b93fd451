/* Stand-in for the ENOVIA server's Java ADK (matrix.db.Policy): a policy of the schema, read from the store. */
package matrix.db;

import matrix.util.MatrixException;

public class Policy extends SchemaObject {
	public Policy(String name) {
		super("policy", name);
	}

	public String getDescription(Context context) throws MatrixException {
		return get(context, "description");
	}

	public String getSequence(Context context) throws MatrixException {
		return get(context, "sequence");
	}

	/** The first revision of the sequence ("A" for "A,B,C"). */
	public String getFirstInSequence(Context context) throws MatrixException {
		String sequence = getSequence(context);
		int end = sequence.indexOf(',');
		return end < 0 ? sequence : sequence.substring(0, end);
	}
}
