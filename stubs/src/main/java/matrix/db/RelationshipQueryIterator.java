/* Stand-in for the ENOVIA server's Java ADK (matrix.db.RelationshipQueryIterator): the connections a RelationshipQuery found. */
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;

public class RelationshipQueryIterator {
	private final Deque<RelationshipWithSelect> _connections = new ArrayDeque<>();

	RelationshipQueryIterator() {
	}

	void add(RelationshipWithSelect connection) {
		_connections.add(connection);
	}

	public boolean hasNext() {
		return !_connections.isEmpty();
	}

	/** A RelationshipWithSelect. */
	public Object next() {
		return _connections.poll();
	}

	public void close() {
		_connections.clear();
	}
}
