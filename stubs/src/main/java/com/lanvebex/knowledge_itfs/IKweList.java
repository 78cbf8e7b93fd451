/* Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.IKweList): a list of values. */
package com.lanvebex.knowledge_itfs;

public interface IKweList {
	int GetSize();

	IKweValue GetItem(int index);
}
