/*
 * Unchecked exception that carries an HTTP status and a prebuilt JSON body for the dictionary web
 * services. The static factories create the body through build, which places the message, the
 * status and the root cause's stack trace under DictionaryException, next to any extra properties.
 * asResponse turns the stored body into a non-cached JSON response, and reply maps any exception
 * to such a response.
 */
package com.lanvebex.iPLMDictionaryUnification;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.spi.JsonProvider;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPLMDictionaryJsonException extends RuntimeException {
	private static final long serialVersionUID = 2L;
	private static final Logger logger = LoggerFactory.getLogger(IPLMDictionaryJson.class);

	private final JsonObject jsonResponse;
	private final Response.Status httpStatus;

	/**
	 * Stores the body and status as given; the factories below build the body to match the status.
	 */
	protected IPLMDictionaryJsonException(String message, Response.Status httpStatus, JsonObject jsonResponse, Exception cause) {
		super(message, cause);
		this.jsonResponse = jsonResponse;
		this.httpStatus = httpStatus;
	}

	// parses kernel lines such as "<level>: #<code> : <message>"
	private static Pattern KERNEL_ERROR_PARSER = Pattern.compile("([^:]*):\\s*(#\\d*)\\s*:\\s*(.*)\\s*$");

	/**
	 * Turns multi-line kernel output into a 500 error that lists each error line. It returns null
	 * when errors is null or blank, or holds no error lines. Example: "Error: #123 : bad name"
	 * gives Code #123 and Message "bad name". Warning lines and lines the pattern does not match
	 * are only logged.
	 */
	public static IPLMDictionaryJsonException internalKernelError(JsonProvider factory, String message, String errors,
			JsonObject... properties) {
		if (errors == null || errors.isBlank()) {
			return null;
		}
		JsonArrayBuilder errorsBuilder = factory.createArrayBuilder();
		int nbErrors = 0;
		// Splits on CRLF, LF or CR line endings.
		for (String line : errors.split("\\r?\\n|\\r")) {
			Matcher tag = KERNEL_ERROR_PARSER.matcher(line);
			if (!tag.matches()) {
				logger.info("Kernel Unknown Message: {}", line);
				continue;
			}
			// The level comparison ignores case and surrounding spaces.
			if (tag.group(1).trim().equalsIgnoreCase("Warning")) {
				logger.info("Kernel Warning Message: {} - {}", tag.group(2), tag.group(3));
				continue;
			}
			errorsBuilder.add(factory.createObjectBuilder()
					.add("Code", tag.group(2).trim())
					.add("Message", tag.group(3).trim()));
			nbErrors++;
		}
		// Callers must handle null, because output made only of warnings or unmatched lines
		// produces no exception.
		if (nbErrors == 0) {
			return null;
		}
		return internalServerError(factory, message, factory.createObjectBuilder()
				.add("KernelErrors", errorsBuilder)
				.build());
	}

	public static IPLMDictionaryJsonException internalServerError(JsonProvider factory, String message,
			JsonObject... properties) {
		return new IPLMDictionaryJsonException(message, Response.Status.INTERNAL_SERVER_ERROR,
				build(factory.createBuilderFactory(null), message, Response.Status.INTERNAL_SERVER_ERROR, null, properties), null);
	}

	/**
	 * The given exception becomes the cause, and the stack trace of its root cause fills the body.
	 */
	public static IPLMDictionaryJsonException internalServerError(JsonProvider factory, String message, Exception e,
			JsonObject... properties) {
		return new IPLMDictionaryJsonException(message, Response.Status.INTERNAL_SERVER_ERROR,
				build(factory.createBuilderFactory(null), message, Response.Status.INTERNAL_SERVER_ERROR, e, properties), e);
	}

	public static IPLMDictionaryJsonException badRequest(JsonProvider factory, String message, JsonObject... properties) {
		return new IPLMDictionaryJsonException(message, Response.Status.BAD_REQUEST,
				build(factory.createBuilderFactory(null), message, Response.Status.BAD_REQUEST, null, properties),
				null);
	}

	public static IPLMDictionaryJsonException forbidden(JsonProvider factory, String message, JsonObject... properties) {
		return new IPLMDictionaryJsonException(message, Response.Status.FORBIDDEN,
				build(factory.createBuilderFactory(null), message, Response.Status.FORBIDDEN, null, properties),
				null);
	}

	public static IPLMDictionaryJsonException notAcceptable(JsonProvider factory, String message,
			JsonObject... properties) {
		return new IPLMDictionaryJsonException(message, Response.Status.NOT_ACCEPTABLE,
				build(factory.createBuilderFactory(null), message, Response.Status.NOT_ACCEPTABLE, null, properties),
				null);
	}

	private static JsonObject build(JsonBuilderFactory factory, String message, Response.Status status, Throwable e,
			JsonObject... properties) {
		// With a cause, a null message is replaced by the cause's message, or by its toString when
		// it has none. A given message has the cause's message appended directly, with no
		// separator.
		if (e != null)
			if (message == null) {
				message = e.getMessage() != null ? e.getMessage() : e.toString();
			} else {
				message += e.getMessage();
			}
		JsonArrayBuilder stacktrace = factory.createArrayBuilder();
		// Walks down to the deepest cause so that the reported stack trace is the root one.
		while (e != null && e.getCause() != null) {
			e = e.getCause(); // keep root error
		}
		// Without a cause, the current thread's stack is used, skipping its first frame, which is
		// the getStackTrace call itself.
		Stream<StackTraceElement> theStackTrace = e == null ? Arrays.stream(Thread.currentThread().getStackTrace())
				.skip(1)
				: Arrays.stream(e.getStackTrace());
		theStackTrace.map(Object::toString).forEach(stacktrace::add);
		JsonObjectBuilder entity = factory.createObjectBuilder();
		// Extra properties are copied first, and a later property with the same key replaces an
		// earlier one. DictionaryException is added last, so no property can override it.
		for (JsonObject property : properties) {
			property.forEach(entity::add);
		}
		// Status reads as the code followed by the reason phrase, for example <400>Bad Request.
		JsonObjectBuilder exceptionJSON = factory.createObjectBuilder()
				.add("Name", IPLMDictionaryJsonException.class.getName())
				.add("Status", "<" + status.getStatusCode() + ">" + status.toString())
				.add("Message", message)
				.add("StackTrace", stacktrace);
		entity.add("DictionaryException", exceptionJSON);
		return entity.build();
	}

	public Response asResponse() {
		final CacheControl ccBuilder = new CacheControl();
		// Marks the reply no-cache; the 500 status from serverError is then replaced by the stored
		// status.
		ccBuilder.setNoCache(true);
		return Response.serverError()
				.status(this.httpStatus)
				.entity(this.jsonResponse)
				.type("application/json")
				.cacheControl(ccBuilder)
				.build();
	}

	/**
	 * Passes through a WebApplicationException's own response and renders this class's exceptions
	 * with their stored body. Any other exception is wrapped as a 500 whose message comes from
	 * that exception.
	 */
	static public Response reply(JsonProvider factory, Exception e) {
		if (e instanceof WebApplicationException) {
			return ((WebApplicationException) e).getResponse();
		} else if (e instanceof IPLMDictionaryJsonException) {
			return ((IPLMDictionaryJsonException) e).asResponse();
		} else {
			return IPLMDictionaryJsonException.internalServerError(factory, null, e).asResponse();
		}
	}
}
