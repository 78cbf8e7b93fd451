/*
 * Stand-in for the vocabularies service (com.lanvebex.vocabulary_itfs.VocabularyManager): the vocabularies imported on
 * the server (their predicates are the 6W predicates an attribute may be indexed with). They are read from the data file
 * vocabulary/vocabularies.properties on the class path: for each vocabulary <prefix>, <prefix>.namespace is the URI its
 * predicates start with and <prefix>.predicates lists the local names of its predicates.
 */
package com.lanvebex.vocabulary_itfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import matrix.db.Context;

public class VocabularyManager {
	private static final String DATA = "/vocabulary/vocabularies.properties";
	private static final VocabularyManager _access = new VocabularyManager();

	private VocabularyManager() {
	}

	public static VocabularyManager getVocabularyAccess() {
		return _access;
	}

	public Set<IVocabulary> getAllVocabularies(Context context) {
		Properties data = new Properties();
		try (InputStream in = VocabularyManager.class.getResourceAsStream(DATA)) {
			if (in != null)
				data.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Set<IVocabulary> vocabularies = new LinkedHashSet<>();
		for (String key : new TreeSet<>(data.stringPropertyNames())) {
			if (!key.endsWith(".namespace"))
				continue;
			String prefix = key.substring(0, key.length() - ".namespace".length());
			List<IVocabularyPredicate> predicates = new ArrayList<>();
			for (String name : data.getProperty(prefix + ".predicates", "").trim().split("\\s+")) {
				if (name.isEmpty())
					continue;
				IVocabularyPredicate.URI uri = new IVocabularyPredicate.URI(data.getProperty(key) + name, prefix + ":" + name);
				predicates.add(c -> uri);
			}
			vocabularies.add(c -> new ArrayList<>(predicates));
		}
		return vocabularies;
	}
}
