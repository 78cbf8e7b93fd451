/* Stand-in for the vocabularies service (com.lanvebex.vocabulary_itfs.IVocabularyPredicate): a predicate of a vocabulary. */
package com.lanvebex.vocabulary_itfs;

import matrix.db.Context;

public interface IVocabularyPredicate {
	URI getURI(Context context);

	/** The URI of a predicate (namespace + local name) and its short identifier (prefix:local name, e.g. ds6w:who). */
	final class URI {
		private final String _uri;
		private final String _shortIdentifier;

		URI(String uri, String shortIdentifier) {
			_uri = uri;
			_shortIdentifier = shortIdentifier;
		}

		public String getShortIdentifier() {
			return _shortIdentifier;
		}

		@Override
		public String toString() {
			return _uri;
		}
	}
}
