/*
 * Extends the entity contract for relation classes with a context key attribute, XML exposition, a
 * user exit chosen by instantiation mode, path types, sub-relations and core type. It also adds
 * queries for each side that take an IPLMDictionaryClause.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a relation class in the iPLM Dictionary
 */
public interface IPLMDictionaryRelationClassItf extends IPLMDictionaryEntityItf
{
	boolean hasContextKeyAttribute(Context pContext) throws MatrixException;
	IPLMDictionaryAttributeItf getContextKeyAttribute(Context pContext) throws MatrixException;
	public String getXMLExposition(Context pContext) throws MatrixException;
	public String getUserExitImplName(Context pContext, String pInstantiationMode) throws MatrixException;
	boolean isKindOf(Context pContext, String pRelationShipType) throws MatrixException;
	public String getPackageName(Context pContext) throws MatrixException;
	public List<IPLMDictionaryPathTypeItf> getPathTypes(Context pContext) throws MatrixException;
	public String getDisciplineTypeName(String pOOTBRelationshipName) throws MatrixException;
	public boolean isExtensibleDeclared(Context pContext) throws MatrixException;
	/**
	 * These two side-based queries return names of the referenced classes or relation classes
	 * rather than dictionary objects.
	 */
	public List<String> getReferencedClassNames(Context context, IPLMDictionaryAccessUtil.IPLMDictionaryClause iSide) throws MatrixException;
	public List<String> getReferencedRelationClassNames(Context context, IPLMDictionaryAccessUtil.IPLMDictionaryClause iSide) throws MatrixException;
	
	/**
	 * Neither getPersistentName nor getEKLName declares MatrixException, so callers need no
	 * checked-exception handling for them.
	 */
	String getPersistentName();
	/**
	 * Takes the same IPLMDictionaryClause side argument as the referenced-name queries and returns
	 * the cardinality as an int.
	 */
	int getSubClauseCardinality(Context pContext, IPLMDictionaryAccessUtil.IPLMDictionaryClause iSide)throws MatrixException;
	public List<IPLMDictionaryRelationClassItf> getSubRelations(Context pContext,boolean pRecurse) throws MatrixException;
	public boolean isExtensible(Context pContext) throws MatrixException;
    IPLMDictionaryAccessUtil.IPLMDictionaryCoreType getCoreType(Context pContext) throws MatrixException;
    String getEKLName(Context pContext);
    
	public boolean isV2Type(Context pContext)  throws MatrixException ;	
}
