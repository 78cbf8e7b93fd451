/* Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.IKweInstance): an instance holding values by attribute. */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweInstance {
	/** The value set on the attribute, or null. */
	IKweValue getValue(Context context, String attribute);

	void setValue(Context context, String attribute, IKweValue value);
}
