/*
 * Serializable relationship: beyond the entity members, it gives the names of referenced types and
 * relationships for a clause code, plus its path types and public resource URI.
 */
package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A client-supplied relationship to serialize. */
public interface IPLMDictionaryPublicRelationClassSerializableItf extends IPLMDictionaryPublicEntitySerializableItf {

	/** @param clause IPLMDictionaryClause.toInt() */
	public List<String> getReferencedClassNames(Context context, int clause) throws MatrixException;

	/** @param clause IPLMDictionaryClause.toInt() */
	public List<String> getReferencedRelationClassNames(Context context, int clause) throws MatrixException;

	/**
	 * Same signature as in the class serializable, so path types are read alike for types and
	 * relationships.
	 */
	public List<IPLMDictionaryPublicPathTypeSerializableItf> getPathTypes(Context context) throws MatrixException;

	public String getPublicResourceURI(Context context) throws MatrixException;
}
