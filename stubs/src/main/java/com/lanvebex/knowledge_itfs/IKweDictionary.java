/* Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.IKweDictionary): see KweInterfacesServices. */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweDictionary {
	IKweType findType(Context context, String name);
}
