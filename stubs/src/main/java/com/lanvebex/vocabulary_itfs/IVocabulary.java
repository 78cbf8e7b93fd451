/* Stand-in for the vocabularies service (com.lanvebex.vocabulary_itfs.IVocabulary): a vocabulary of predicates. See VocabularyManager. */
package com.lanvebex.vocabulary_itfs;

import java.util.List;

import matrix.db.Context;

public interface IVocabulary {
	List<IVocabularyPredicate> getPredicates(Context context);
}
