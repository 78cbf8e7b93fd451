/*
 * Wraps a caller-supplied message in the parent exception with HTTP 403 Forbidden, passing null
 * for both remaining constructor arguments.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.ws.rs.core.Response;

public class IPLMDictionaryJsonExceptionDMSUsage extends IPLMDictionaryJsonException {

	private static final long serialVersionUID = 1L;

	public IPLMDictionaryJsonExceptionDMSUsage(String message) {
		super(message, Response.Status.FORBIDDEN, null, null); // message, Status, Cause
	}

}
