/* Stand-in for Knowledgeware, the business-rule engine (com.lanvebex.knowledge_itfs.IKweBRServices): see KweInterfacesServices. */
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweBRServices {
	/** The context instance (of the type named by the inference) a rule of the operation runs in. */
	IKweInstance generateContext(Context context, String inference, String operationId, String user, String role,
			String project, String organization);

	/** Runs the rule deployed for the operation on the fact; 0 when a rule ran, else the code of why none did. */
	int executeComputationService(Context context, String operationId, IKweInstance fact, IKweInstance ruleContext);
}
