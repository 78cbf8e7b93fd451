package com.lanvebex.iPLMDictionaryEnvItf;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.util.MatrixException;

/** What the server environment offers to the dictionary services. */
public class IPLMDictionaryEnvUtils {

	/**
	 * Server environment variable naming the role of the server: PROD (production) or DEV (authoring),
	 * the Origin that IPLMDictionaryJson.exportData stamps on its archives
	 */
	private static final String ORIGIN_ENV = "IPLMDictionaryEnvOrigin";

	private IPLMDictionaryEnvUtils() {
	}

	/**
	 * @return false on a production server (ORIGIN_ENV is PROD), true on an authoring one (DEV or not set)
	 */
	public static boolean isAuthoringAvailable(Context context) throws MatrixException {
		String origin = Environment.getValue(context, ORIGIN_ENV);
		return origin == null || !origin.trim().equalsIgnoreCase("PROD");
	}
}
