/*
 * Base contract for attributes, entities, packages and unique keys: a name, the property list,
 * property lookup by name, and fromFileDico, which takes no Context and throws no checked
 * exception.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a element in the iPLM Dictionary
 */
public interface IPLMDictionaryElementItf
{
	public String getName();
	public List<IPLMDictionaryProperty> getProperties(Context pContext) throws MatrixException;
	public String getPropertyValue(Context pContext, String pPropertyName) throws MatrixException;
	public boolean fromFileDico();
}
