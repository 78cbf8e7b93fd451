package com.lanvebex.iPLMDictionaryUnification;

import javax.ws.rs.core.Response;

public class IPLMDictionaryJsonExceptionImport extends IPLMDictionaryJsonException {

	private static final long serialVersionUID = 1L;

	public IPLMDictionaryJsonExceptionImport(String message) {
		super(message, Response.Status.NOT_ACCEPTABLE, null); // message, Status, Cause
	}

}
