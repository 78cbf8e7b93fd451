/* Stand-in for the ENOVIA server's application framework (com.matrixone.apps.domain.util.PropertyUtil): symbolic names of eServiceSchemaVariableMapping.tcl. */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {
	private PropertyUtil() {
	}

	/** The admin object a symbolic name ("type_Part") stands for, "" when unknown. */
	public static String getSchemaProperty(Context context, String symbolicName) throws FrameworkException {
		String target = MqlUtil.mqlCommand(context, "print program $1 select $2 dump", "eServiceSchemaVariableMapping.tcl",
				"property[" + symbolicName + "].to");
		int space = target.indexOf(' ');
		return space < 0 ? target : target.substring(space + 1);
	}
}
