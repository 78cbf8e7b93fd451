/* Stand-in for the ENOVIA server's UI framework (com.matrixone.apps.framework.ui.UICache). */
package com.matrixone.apps.framework.ui;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;

public class UICache {
	private UICache() {
	}

	/** Nothing is cached here: translations and icons are read from the store on each call. */
	public static void clearTenantCache(Context context) throws FrameworkException {
	}
}
