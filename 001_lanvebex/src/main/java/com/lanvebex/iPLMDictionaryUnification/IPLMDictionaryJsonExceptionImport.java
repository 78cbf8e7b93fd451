/*
 * Wraps a caller-supplied message in the parent exception with HTTP 406 Not Acceptable, passing
 * null for both remaining constructor arguments.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.ws.rs.core.Response;

public class IPLMDictionaryJsonExceptionImport extends IPLMDictionaryJsonException {

	private static final long serialVersionUID = 1L;

	public IPLMDictionaryJsonExceptionImport(String message) {
		super(message, Response.Status.NOT_ACCEPTABLE, null, null); // message, Status, Cause
	}

}
