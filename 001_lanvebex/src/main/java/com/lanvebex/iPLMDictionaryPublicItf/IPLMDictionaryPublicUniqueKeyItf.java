/*
 * Reads a Public unique key: the type, relationship or interface it belongs to, whether it is
 * enabled and global, and the attributes it constrains.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A unique key of the Public dictionary. */
public interface IPLMDictionaryPublicUniqueKeyItf extends IPLMDictionaryPublicElementItf {

	public String getName();

	public IPLMDictionaryPublicClassItf getClasse(Context context) throws MatrixException;

	public IPLMDictionaryPublicRelationClassItf getRelationshipType(Context context) throws MatrixException;

	public IPLMDictionaryPublicInterfaceItf getInterface(Context context) throws MatrixException;

	public boolean isEnabled(Context context) throws MatrixException;

	public boolean isGlobal(Context context) throws MatrixException;

	/**
	 * Gives Public attribute objects, not names, unlike getAttributesNames of the serializable
	 * unique key.
	 */
	public List<IPLMDictionaryPublicAttributeItf> getConstrainedAttributes(Context context) throws MatrixException;
}
