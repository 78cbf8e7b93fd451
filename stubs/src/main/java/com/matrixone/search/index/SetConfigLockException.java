/* Stand-in for the search-index configuration API (com.matrixone.search.index.SetConfigLockException): the index model is being updated by another commit. */
package com.matrixone.search.index;

import matrix.util.MatrixException;

public class SetConfigLockException extends MatrixException {
	private static final long serialVersionUID = 1L;

	public SetConfigLockException(String message) {
		super(message);
	}
}
