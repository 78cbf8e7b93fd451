/*
 * Stand-in for the search-index configuration API (com.matrixone.search.index.config.CrawlerConfig): the configuration
 * of the crawler, i.e. the connections to the search server. It is read from the ENOVIA store, as the JSON content of
 * page SearchIndexCrawlerConfig.json: {"defaultConnections": [{"baseUrl": "host:port", "https": false}, ...]}
 * (the full-text search stand-in, com.matrixone.search.index.FullTextSearchServer, writes it when it starts).
 */
package com.matrixone.search.index.config;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class CrawlerConfig extends Config {
	private static final String PAGE = "SearchIndexCrawlerConfig.json";

	private final List<Connection> _defaultConnections = new ArrayList<>();

	CrawlerConfig(Context context) throws MatrixException {
		MQLCommand mql = new MQLCommand();
		if (!mql.executeCommand(context, "list page $1", PAGE) || !PAGE.equalsIgnoreCase(mql.getResult().trim()))
			return;
		if (!mql.executeCommand(context, "print page $1 select content dump", PAGE))
			throw new MatrixException(mql.getError());
		try (JsonReader reader = Json.createReader(new StringReader(mql.getResult()))) {
			for (JsonValue connection : reader.readObject().getJsonArray("defaultConnections")) {
				JsonObject c = connection.asJsonObject();
				_defaultConnections.add(new Connection(c.getString("baseUrl"), c.getBoolean("https", false)));
			}
		}
	}

	public List<Connection> getDefaultConnections() {
		return _defaultConnections;
	}
}
