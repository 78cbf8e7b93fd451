/* Stand-in for the ENOVIA server's Java ADK (matrix.util.StringList): a list of strings. */
package matrix.util;

import java.util.Collection;
import java.util.Vector;

public class StringList extends Vector<String> {
	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	public StringList(Collection<String> values) {
		super(values);
	}
}
