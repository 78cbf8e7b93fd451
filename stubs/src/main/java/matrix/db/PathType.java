/* Stand-in for the ENOVIA server's Java ADK (matrix.db.PathType): a path type of the schema, read from the store. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathType {
	private final String _name;

	public PathType(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public void open(Context context, boolean update) throws MatrixException {
		Mql.get(context, "pathtype", _name);
	}

	public StringList getParents(Context context) throws MatrixException {
		return new StringList(Mql.get(context, "pathtype", _name).list("derived"));
	}

	public List<PathType> getChildren(Context context) throws MatrixException {
		List<PathType> children = new ArrayList<>();
		for (String child : MqlInterpreter.children(context, "pathtype", _name))
			children.add(new PathType(child));
		return children;
	}
}
