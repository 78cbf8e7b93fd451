/* Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.KweValueException): a value read as a kind it is not. */
package com.lanvebex.knowledge_itfs;

public class KweValueException extends Exception {
	private static final long serialVersionUID = 1L;

	public KweValueException(String message) {
		super(message);
	}
}
