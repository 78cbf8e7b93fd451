/* Stand-in for the search-index configuration API (com.matrixone.search.index.config.Connection): a connection to the search server. */
package com.matrixone.search.index.config;

public class Connection {
	private final String _baseUrl;
	private final boolean _https;

	Connection(String baseUrl, boolean https) {
		_baseUrl = baseUrl;
		_https = https;
	}

	/** host:port[/path], without the scheme. */
	public String getBaseUrl() {
		return _baseUrl;
	}

	public boolean isHttps() {
		return _https;
	}
}
