/* Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.IKweValue): a string, boolean, list or instance value. */
package com.lanvebex.knowledge_itfs;

public interface IKweValue {
	String stringValue() throws KweValueException;

	/** The list (IKweList) or instance (IKweInstance) the value holds. */
	Object instanceValue() throws KweValueException;
}
