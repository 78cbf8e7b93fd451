/* Stand-in for the ENOVIA server's application framework (com.matrixone.apps.domain.util.FrameworkUtil). */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class FrameworkUtil {
	private FrameworkUtil() {
	}

	/** An on-premise session has no tenant. */
	public static boolean isOnPremise(Context context) throws FrameworkException {
		return context.getTenant().isEmpty();
	}
}
