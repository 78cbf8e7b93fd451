/* Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.IKweValueFactory): see KweInterfacesServices. */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweValueFactory {
	IKweValue createString(Context context, String value);

	IKweValue createBoolean(Context context, boolean value);

	IKweInstance createInstanceFromType(Context context, IKweType type, String name);
}
