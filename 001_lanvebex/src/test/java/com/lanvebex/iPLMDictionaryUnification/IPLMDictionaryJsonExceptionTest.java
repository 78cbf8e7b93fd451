/*
 * JUnit 5 tests of how errors become HTTP responses: IPLMDictionaryJsonException.reply for a job
 * failure and for other exceptions, badRequest, internalKernelError reading server output, and the
 * JSON string built by IPLMDicoUtils.returnError. Only the first test builds a store; the others
 * need no session.
 */
package com.lanvebex.iPLMDictionaryUnification;

import static com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryJsonTestStore.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;

import jakarta.json.JsonObject;
import jakarta.json.spi.JsonProvider;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HTTP responses of the errors: IPLMDictionaryJsonException and IPLMDicoUtils.returnError
 */
class IPLMDictionaryJsonExceptionTest {

	@TempDir
	static Path folders;
	static final JsonProvider provider = JsonProvider.provider();

	@AfterAll
	static void restore() {
		IPLMDictionaryJsonTestStore.restore();
	}

	@Test
	void responseOfAJobErrorCarriesItsStatusAndErrorJson() throws Exception {
		final IPLMDictionaryJson json = new IPLMDictionaryJson(IPLMDictionaryJsonTestStore.store(folders));
		// Creating a database aggregator for a new type in package DemoCore under DemoPart must
		// fail, and that error is then turned into a response.
		final Exception error = assertThrows(Exception.class, () -> json.createDbAggregator(json("{'Name':'DemoX','Nature':'Type',"
				+ "'Package':'DemoCore','Parent':'DemoPart','FirstOOTB':'DemoPart'}"), "Type", List.of()));
		final Response response = IPLMDictionaryJsonException.reply(provider, error);

		// A job error is expected as 403 Forbidden, in JSON, not cached, with the exception class
		// name, status text, message and a non-empty stack trace under DictionaryException.
		assertEquals(403, response.getStatus());
		assertEquals("application/json", response.getMediaType().toString());
		assertTrue(((CacheControl) response.getHeaders().getFirst("Cache-Control")).isNoCache());
		final JsonObject exception = ((JsonObject) response.getEntity()).getJsonObject("DictionaryException");
		assertEquals(IPLMDictionaryJsonException.class.getName() + "|<403>Forbidden|" + error.getMessage(),
				exception.getString("Name") + "|" + exception.getString("Status") + "|" + exception.getString("Message"));
		assertFalse(exception.getJsonArray("StackTrace").isEmpty());
	}

	@Test
	void replyGivesTheResponseOfEachKindOfException() {
		// A WebApplicationException keeps its own status; any other exception becomes 500 with its
		// message, or with its class name when it has none, as NullPointerException here.
		assertEquals(409, IPLMDictionaryJsonException.reply(provider, new WebApplicationException(409)).getStatus());
		final Response response = IPLMDictionaryJsonException.reply(provider, new IllegalStateException("Lost"));
		assertEquals(500, response.getStatus());
		assertEquals("Lost", ((JsonObject) response.getEntity()).getJsonObject("DictionaryException").getString("Message"));
		assertEquals(NullPointerException.class.getName(), ((JsonObject) IPLMDictionaryJsonException.reply(provider,
				new NullPointerException()).getEntity()).getJsonObject("DictionaryException").getString("Message"));
		// badRequest answers 400 and keeps the Request field of the given JSON in the response
		// body.
		final Response bad = IPLMDictionaryJsonException.badRequest(provider, "Wrong", json("{'Request':'r'}")).asResponse();
		assertEquals("400|r", bad.getStatus() + "|" + ((JsonObject) bad.getEntity()).getString("Request"));
	}

	@Test
	void kernelErrorsAreReadFromTheServerMessage() {
		// No response is built for a blank server output or for one with warnings only.
		assertNull(IPLMDictionaryJsonException.internalKernelError(provider, "m", " "));
		assertNull(IPLMDictionaryJsonException.internalKernelError(provider, "m", "Warning: #1900001: only a warning"));
		// Only the line starting with Error: becomes a KernelErrors entry, split into code and
		// message; the warning and the other line are left out.
		final Response response = IPLMDictionaryJsonException.internalKernelError(provider, "Script failed",
				"Warning: #1: w\nError: #1900068: unknown kind 'x'\nnot a kernel line").asResponse();

		assertEquals(500, response.getStatus());
		assertEquals("[{\"Code\":\"#1900068\",\"Message\":\"unknown kind 'x'\"}]",
				((JsonObject) response.getEntity()).get("KernelErrors").toString());
	}

	@Test
	void returnErrorGivesTheStatusAndTheErrorJson() {
		final Response response = IPLMDicoUtils.returnError("404", "Not found", "No \"X\"", "MatrixException", new Exception("boom"), 404);
		assertEquals(404, response.getStatus());
		// The body is a JSON string; its double quotes are turned into single ones so the test's
		// json helper, which takes single-quoted text, can parse it.
		final JsonObject error = json(((String) response.getEntity()).replace('"', '\'')).getJsonObject("error");
		assertEquals("404|Not found|\\nNo \"X\"\\n|MatrixException", error.getString("code") + "|" + error.getString("Message") + "|"
				+ error.getString("MessageException") + "|" + error.getString("ExceptionType"));
		assertTrue(error.getString("StackTrace").contains("java.lang.Exception: boom"));

		// The one-argument form answers 500, and the two-argument form writes code 100 in its
		// body.
		assertEquals(500, IPLMDicoUtils.returnError("Failed").getStatus());
		assertTrue(((String) IPLMDicoUtils.returnError("Gone", 410).getEntity()).contains("\"code\": \"100\""));
	}
}
