/*
 * Extends the entity contract for path types with XML exposition, extensibility flags and sub path
 * types; getSubClasses returns path types rather than classes.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a pathType in the iPLM Dictionary
 */
public interface IPLMDictionaryPathTypeItf extends IPLMDictionaryEntityItf
{
	public String getXMLExposition(Context pContext) throws MatrixException;
	public boolean isExtensible(Context pContext) throws MatrixException;
	public List<IPLMDictionaryPathTypeItf> getSubClasses(Context pContext,boolean pRecurse) throws MatrixException;
	public boolean isExtensibleDeclared(Context pContext) throws MatrixException;
}
