/*
 * Stand-in for the business logics on types (com.lanvebex.iPLMBusinessLogicsOnTypes.PLMBusinessLogicsOnTypes): the engine
 * that runs the business logic deployed for a type is not rebuilt. No business logic is deployed for any type, so every
 * service answers NO_BUSINESS_LOGIC and fills no result; the callers tolerate it (-2/-3 are not failures) and fall back.
 */
package com.lanvebex.iPLMBusinessLogicsOnTypes;

import com.lanvebex.knowledge_itfs.IKweInstance;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMBusinessLogicsOnTypes {
	/** The answer of a service when no business logic is deployed for the type. */
	private static final int NO_BUSINESS_LOGIC = -2;

	/** Builds the rule context and the fact of a business logic, when one runs. */
	public interface IBuildBRArguments {
		IKweInstance buildContext() throws MatrixException;

		void updateFact(IKweInstance fact);
	}

	private PLMBusinessLogicsOnTypes() {
	}

	/** Runs the computation business logic of the type: 0 when it ran and filled outputs[i][1]. */
	public static int executeComputationServiceOnTypeBL(Context context, IBuildBRArguments arguments, String serviceId,
			String typeName, Object[][] inputs, Object[][] outputs) throws MatrixException {
		return NO_BUSINESS_LOGIC;
	}

	/** Runs the consolidation business logic of the type: 0 when it ran and filled outputs[i][1]. */
	public static int executeConsolidationServiceOnTypeBL(Context context, IBuildBRArguments arguments,
			String serviceId, String typeName, Object[][] inputs, Object[][] outputs) throws MatrixException {
		return NO_BUSINESS_LOGIC;
	}
}
