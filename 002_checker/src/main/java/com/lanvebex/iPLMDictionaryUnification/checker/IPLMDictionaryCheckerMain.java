/*
 * Command-line entry point: builds a server URL from environment variables, opens a session
 * context, validates the packages named as arguments and prints the console view. The boolean
 * returned by validate is not used; the outcome is seen only in the printed view.
 */
package com.lanvebex.iPLMDictionaryUnification.checker;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryConsoleView;
import com.matrixone.jsystem.util.Sys;

import java.util.Arrays;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Point d'entrée du lancement du checker.
 * 
 */
public class IPLMDictionaryCheckerMain {
	private static IPLMDictionaryChecker _checker;

	public static void main(String[] args) throws MatrixException {
		IPLMDictionary iPLMDictionary = new IPLMDictionary();
		String url = System.getenv("ODTEnoviaProtocol") + "://" + getEnv("ODTEnoviaServer") + "/"
				+ getEnv("ODTEnoviaRootURI");
		_checker = new IPLMDictionaryChecker(createContext(url, getEnv("ODTEnoviaUser", "VPLMAdminUser"),
				getEnv("ODTEnoviaPassword", "VPLMAdminUser")), iPLMDictionary);
		IPLMDictionaryConsoleView view = new IPLMDictionaryConsoleView();
		_checker.validate(view, Arrays.asList(args));
		System.out.println(view.toString());

	}

	/**
	 * An unset variable throws a RuntimeException naming it, which stops the run before any
	 * connection is made.
	 */
	private static String getEnv(String env) {
		String ret = Sys.getEnvEx(env);
		if (ret == null) {
			throw new RuntimeException("Unable to get environment variable named: '" + env + "'");
		}
		return ret;
	}

	private static String getEnv(String env, String defaultValue) {
		String ret = Sys.getEnvEx(env);
		return ret == null ? defaultValue : ret;
	}

	/**
	 * Create server context.
	 * 
	 * @param url
	 * @param user
	 * @param pass
	 * @throws MatrixException
	 */
	private static Context createContext(String url, String user, String pass) throws MatrixException {
		new Context(url);
		// User and password are set before connect, then the application is set and the session
		// started; the returned context is shared by the checker and every constraint.
		Context ctx = new Context(url);
		ctx.setUser(user);
		ctx.setPassword(pass);
		ctx.connect();
		ctx.setApplication("VPLM");
		ctx.start(true);
		return ctx;
	}

}
