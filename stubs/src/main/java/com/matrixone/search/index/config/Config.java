/* Stand-in for the search-index configuration API (com.matrixone.search.index.config.Config): a configuration of the search server. */
package com.matrixone.search.index.config;

import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class Config {
	public enum ConfigType {
		CrawlerConfig
	}

	/** The configuration of that kind, as the ENOVIA store holds it. */
	public static Config getInstance(Context context, ConfigType type) throws MatrixException {
		if (type != ConfigType.CrawlerConfig)
			throw new MatrixException("No configuration " + type);
		return new CrawlerConfig(context);
	}
}
