/*
 * Describes a unique key: its items, whether it is global or enabled, its constrained attributes,
 * and getters for a class, a relation class and an interface, plus XML dumping to a Writer.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a unique key in the iPLM Dictionary
 */
public interface IPLMDictionaryUniqueKeyItf extends IPLMDictionaryElementItf
{
	/**
	 * Same signature as the package dump; it can also fail with IOException from the Writer.
	 */
	public void dumpAsXML(Context pContext, Writer pWriter) throws MatrixException, IOException;
	public List<String> getUniqueKeyItems(Context pContext) throws MatrixException;
	public boolean isGlobal(Context pContext) throws MatrixException;
	public IPLMDictionaryClassItf getClass(Context pContext) throws MatrixException;
	public IPLMDictionaryRelationClassItf getRelationshipType(Context pContext) throws MatrixException;
	public IPLMDictionaryInterfaceItf getInterface(Context pContext) throws MatrixException;
	public boolean isEnabled(Context pContext) throws MatrixException;
	public List<IPLMDictionaryAttributeItf> getConstrainedAttributes(Context pContext) throws MatrixException;
}
