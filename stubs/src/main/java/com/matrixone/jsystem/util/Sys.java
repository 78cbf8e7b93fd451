/* Stand-in for the ENOVIA server's system utilities (com.matrixone.jsystem.util.Sys): the server's environment. */
package com.matrixone.jsystem.util;

public class Sys {
	private Sys() {
	}

	/** The variable from the server's environment (a JVM system property wins over the process environment). */
	public static String getEnv(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}

	public static String getEnvEx(String name) {
		return getEnv(name);
	}
}
