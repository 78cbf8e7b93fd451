/* Stand-in for the ENOVIA server's Java ADK (matrix.db.QueryIterator): the business objects a Query found. */
package matrix.db;

import java.util.ArrayDeque;
import java.util.Deque;

public class QueryIterator {
	private final Deque<BusinessObjectWithSelect> _objects = new ArrayDeque<>();

	QueryIterator() {
	}

	void add(BusinessObjectWithSelect object) {
		_objects.add(object);
	}

	public boolean hasNext() {
		return !_objects.isEmpty();
	}

	/** A BusinessObjectWithSelect. */
	public Object next() {
		return _objects.poll();
	}

	public void close() {
		_objects.clear();
	}
}
