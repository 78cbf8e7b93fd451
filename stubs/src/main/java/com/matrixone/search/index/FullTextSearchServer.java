/*
 * Stand-in for the full-text search server (the search-api of the index that IPLMDicoUtils.getNHits asks over HTTP:
 * GET <url>/search-api/search?...&q=<query>, answered with <Answer nhits="N"/>). It runs on the loopback address, on a
 * free port (the same one again on a restart), once started by the run or test that needs it. It reads the query's
 * first taxonomy term, flattenedtaxonomies:"types/X" (objects of type X), "reltypes/X" (connections of type X) or
 * "interfaces/X" (objects and connections carrying interface X), less those carrying all the interfaces of an
 * "AND NOT (...)" part, and N is the number of them in the ENOVIA store (counted with the context given at start; the
 * tenant term is left to it). start publishes the server's address as the default connection of the crawler
 * configuration (CrawlerConfig), where IPLMDicoUtils.getFtsUrlsFromNetvibes reads it.
 */
package com.matrixone.search.index;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import matrix.db.Context;
import matrix.util.MatrixException;

public final class FullTextSearchServer {
	/** The page CrawlerConfig reads. */
	private static final String CRAWLER_CONFIG_PAGE = "SearchIndexCrawlerConfig.json";
	private static final Pattern TERM = Pattern.compile("flattenedtaxonomies:\"(types|reltypes|interfaces)/([^\"]*)\"");

	private static HttpServer _server;
	private static Context _context;
	/** The port of the last server, taken again on a restart: the library keeps the search URL it found. */
	private static int _port;

	private FullTextSearchServer() {
	}

	/** Starts the server (if not running yet) counting with the context, publishes its address and returns its URL. */
	public static synchronized String start(Context context) throws IOException, MatrixException {
		_context = context;
		if (_server == null) {
			HttpServer server;
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
			} catch (IOException e) {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			}
			server.createContext("/search-api/search", FullTextSearchServer::answer);
			server.start();
			_server = server;
			_port = server.getAddress().getPort();
		}
		String address = _server.getAddress().getAddress().getHostAddress() + ":" + _server.getAddress().getPort();
		IndexUpdateHelper.writeJsonPage(context, CRAWLER_CONFIG_PAGE, Json.createObjectBuilder().add("defaultConnections",
				Json.createArrayBuilder().add(Json.createObjectBuilder().add("baseUrl", address).add("https", false))).build());
		return "http://" + address;
	}

	public static synchronized void stop() {
		if (_server != null)
			_server.stop(0);
		_server = null;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			String query = null;
			String parameters = exchange.getRequestURI().getRawQuery();
			for (String parameter : (parameters == null ? "" : parameters).split("&"))
				if (parameter.startsWith("q="))
					query = URLDecoder.decode(parameter.substring(2), StandardCharsets.UTF_8);
			body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Answer nhits=\"" + countHits(query) + "\"/>\n";
		} catch (IllegalArgumentException e) {
			status = 400;
			body = e.getMessage();
		} catch (MatrixException | RuntimeException e) {
			status = 500;
			body = String.valueOf(e.getMessage());
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static long countHits(String query) throws MatrixException {
		Matcher term = TERM.matcher(query == null ? "" : query);
		int not = query == null ? -1 : query.indexOf(" AND NOT (");
		if (!term.find() || (not >= 0 && term.start() > not))
			throw new IllegalArgumentException("No taxonomy to search in query: " + query);
		String kind = term.group(1);
		String name = term.group(2);
		StringBuilder excluded = new StringBuilder();
		while (term.find())
			if (!term.group(1).equals("interfaces") || term.start() < not)
				throw new IllegalArgumentException("Only interfaces can be excluded: " + query);
			else
				excluded.append(excluded.length() == 0 ? "" : " AND ").append("interface[").append(term.group(2)).append("]==TRUE");
		boolean itf = kind.equals("interfaces");
		String type = itf ? "*" : name;
		String where = itf ? "interface[" + name + "]==TRUE" : null;
		long hits = 0;
		synchronized (FullTextSearchServer.class) {
			for (boolean isBO : itf ? new boolean[] { true, false } : new boolean[] { kind.equals("types") }) {
				hits += IndexUpdateHelper.count(_context, isBO, type, where);
				if (excluded.length() > 0)
					hits -= IndexUpdateHelper.count(_context, isBO, type, where == null ? excluded.toString() : where + " AND " + excluded);
			}
		}
		return hits;
	}
}
