/* Stand-in for the ENOVIA server's Java ADK (matrix.db.PathType): a path type of the schema, read from the store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

public class PathType extends SchemaObject {
	public PathType(String name) {
		super("pathtype", name);
	}

	public List<PathType> getChildren(Context context) throws MatrixException {
		List<PathType> children = new ArrayList<>();
		for (String child : childNames(context))
			children.add(new PathType(child));
		return children;
	}
}
