/*
 * Entry point of the dictionary. It looks up classes, path types, packages, interfaces, relation
 * classes, unique keys, programs and dimensions by name, and reports which typing and mapping
 * modes are active. It offers invalidation either as a whole or for one named item. Most lookups
 * come in pairs, where the longer form adds a boolean such as pGetCustoClass.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which contains the dictionary informations
 */
public interface IPLMDictionaryItf
{
	public List<String> getAllPackageName(Context pContext) throws MatrixException;
	public IPLMDictionaryClassItf getClass(Context pContext, String pClassName) throws MatrixException;
	public IPLMDictionaryClassItf getClass(Context pContext, String pClassName, boolean pGetCustoClass) throws MatrixException;
	
	public IPLMDictionaryPathTypeItf getPathType(Context pContext, String pClassName) throws MatrixException;
	public IPLMDictionaryPathTypeItf getPathType(Context pContext, String pClassName, boolean pGetCustoClass) throws MatrixException;
	
	public IPLMDictionaryPackageItf getPackage(Context pContext, String pPackageName) throws MatrixException;
	public IPLMDictionaryPackageItf getPackage(Context pContext, String pPackageName, boolean pGetCustoClass) throws MatrixException;
	/**
	 * A separate lookup from getPackage with the same parameters; callers that need the JSON
	 * variant must call this one explicitly.
	 */
	public IPLMDictionaryPackageItf getPackageForJson(Context pContext, String pPackageName, boolean pGetCustoClass) throws MatrixException;
	
	public IPLMDictionaryInterfaceItf getInterface(Context pContext, String pInterfaceName) throws MatrixException;
	public IPLMDictionaryInterfaceItf getInterface(Context pContext, String pInterfaceName, boolean pGetCustoInterface) throws MatrixException;
	public IPLMDictionaryRelationClassItf getRelationClass(Context pContext, String pRelationClassName) throws MatrixException;
	public IPLMDictionaryRelationClassItf getRelationClass(Context pContext, String pRelationClassName, boolean pGetCustoRelClass) throws MatrixException;
	public IPLMDictionaryUniqueKeyItf getUniqueKey(Context pContext, String pUniqueKeyName) throws MatrixException;
	public IPLMDictionaryProgramItf getProgram(Context pContext, String pProgramName) throws MatrixException;
	
	public boolean isSemanticRelationMinorSensitive(String pRelationName);
	
	public List<IPLMDictionaryDimensionItf> getAllDimensions(Context pContext) throws MatrixException;
	/**
	 * Unlike getAllDimensions, this lookup declares no MatrixException and takes the dimension
	 * name directly.
	 */
	public IPLMDictionaryDimensionItf getDimension(Context pContext, String pDimenName);
	
	/**
	 * The candidate package list is supplied by the caller rather than read by the dictionary.
	 */
	public boolean isIRPCCustoPackage(Context pContext, String pPackageName, List<String> pIRPCCustoPackageList) throws MatrixException;
	public boolean isERPackageWeb(Context pContext, String pPackageName) throws MatrixException;
	public boolean isERPackage(Context pContext, String pPackageName) throws MatrixException;
	
	public boolean isNewTypingActivated(Context pContext) throws MatrixException;
	public boolean isPathTypesActivated(Context pContext) throws MatrixException;
	public boolean isNoBasicMappingMode(Context pContext) throws MatrixException;
	public boolean isNoInstanceTypeMappingMode(Context pContext) throws MatrixException;
	/**
	 * Alone among the mode tests, this one takes no Context and declares no exception.
	 */
	public boolean isNoNameMappingMode();
	
	public void invalidate(Context pContext);
	/**
	 * The targeted form names one item by an int aType plus pName; which int matches which kind of
	 * item is fixed by the implementation.
	 */
	public void invalidate(Context pContext, int aType, String pName);
	
	/**
	 * Declares plain Exception, so callers must handle more than MatrixException here.
	 */
	public String getDynamicDictionaryTimeStamp(Context aContext) throws Exception;

	/*
	 * We modelize the basic attributes as a IPLMDictionaryAttributeItf
	 * That's why the return types are the as the classical right ones
	 */
	public ArrayList<IPLMDictionaryAttributeItf> getClassBasicAttributes();	
	/**
	 * Basic attributes are looked up by a key string, separately for classes and for relation
	 * classes, and neither lookup takes a Context.
	 */
	public IPLMDictionaryAttributeItf getClassBasicAttribute(String iAttributeKey);
	public ArrayList<IPLMDictionaryAttributeItf> getRelationClassBasicAttributes();	
	public IPLMDictionaryAttributeItf getRelationClassBasicAttribute(String iAttributeKey);
}
