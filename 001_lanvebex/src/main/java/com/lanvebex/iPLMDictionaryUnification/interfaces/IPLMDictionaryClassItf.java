/*
 * Extends the entity contract with what a class adds: its core type, an optional context key
 * attribute, XML exposition, instantiation naming and a user-exit implementation chosen by
 * instantiation mode, path types, extensibility flags and subclasses.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a class in the iPLM Dictionary
 */
public interface IPLMDictionaryClassItf extends IPLMDictionaryEntityItf
{
	public IPLMDictionaryAccessUtil.IPLMDictionaryCoreType getCoreType(Context pContext) throws MatrixException;
	public boolean hasContextKeyAttribute(Context pContext) throws MatrixException;
	/**
	 * Pairs with hasContextKeyAttribute; what this getter returns when that flag is false is up to
	 * the implementation.
	 */
	public IPLMDictionaryAttributeItf getContextKeyAttribute(Context pContext) throws MatrixException;
	public String getXMLExposition(Context pContext) throws MatrixException;
	public String getInstName(Context pContext) throws MatrixException;
	public String getUserExitImplName(Context pContext, String pInstantiationMode) throws MatrixException;
	public List<IPLMDictionaryPathTypeItf> getPathTypes(Context pContext) throws MatrixException;
	public boolean isKindOf(Context pContext, String pContextItemType) throws MatrixException;
	public boolean isExtensible(Context pContext) throws MatrixException;
	public List<IPLMDictionaryClassItf> getSubClasses(Context pContext,boolean pRecurse) throws MatrixException;
	public String getPackageName(Context pContext) throws MatrixException;
	/**
	 * Unlike its neighbours, this method takes no Context and works from a class name passed in,
	 * not only from this class.
	 */
	public String getDisciplineTypeName(String pOOTBClassName) throws MatrixException;
	public boolean isExtensibleDeclared(Context pContext) throws MatrixException;
	
	public boolean isV2Type(Context pContext) throws MatrixException ;	
}
