/*
 * Declares what a dictionary package exposes. This includes XML dumping to a Writer, its isCusto
 * packages and prerequisites, and the classes, path types, interfaces, relation classes, unique
 * keys and dimensions it holds, several of them also available as name lists. It also gives the
 * package's type, architecture, customer exposition and its specialization and deployment flags.
 */
package com.lanvebex.iPLMDictionaryUnification.interfaces;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface which wraps a package in the iPLM Dictionary
 */
public interface IPLMDictionaryPackageItf extends IPLMDictionaryElementItf
{
	/**
	 * Writes to the caller's Writer and can fail with IOException from that writer as well as with
	 * MatrixException.
	 */
	public void dumpAsXML(Context pContext, Writer pWriter) throws MatrixException, IOException;
	public List<IPLMDictionaryPackageItf> getCustoPackages(Context pContext) throws MatrixException;
	public boolean isSpecializable(Context pContext) throws MatrixException;
	public boolean isSpecializableOrExtensible(Context pContext) throws MatrixException;
	public List<IPLMDictionaryInterfaceItf> getDerivableInterfaces(Context pContext) throws MatrixException;
	public List<IPLMDictionaryClassItf> getDerivableClasses(Context pContext) throws MatrixException;
	/**
	 * Returns entities only; unique keys and dimensions are not entity types, so they come from
	 * getUniqueKeys and getDimensions.
	 */
	public List<IPLMDictionaryEntityItf> getElements(Context pContext) throws MatrixException;
	public List<String> getPrerequisites(Context pContext) throws MatrixException;
	public boolean isCusto(Context pContext) throws MatrixException;
	public String getArchitecture(Context pContext) throws MatrixException;
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context pContext) throws MatrixException;
	public IPLMDictionaryAccessUtil.IPLMDictionaryPackageType getPackageType(Context pContext) throws MatrixException;
	public List<IPLMDictionaryClassItf> getClasses(Context pContext) throws MatrixException;
	public List<IPLMDictionaryPathTypeItf> getPathTypes(Context pContext) throws MatrixException;
	public List<String> getClassNames(Context pContext) throws MatrixException;
	public List<IPLMDictionaryInterfaceItf> getInterfaces(Context pContext) throws MatrixException;
	public List<String> getInterfaceNames(Context pContext) throws MatrixException;
	public List<IPLMDictionaryRelationClassItf> getRelationClasses(Context pContext) throws MatrixException;
	public List<String> getRelationClassNames(Context pContext) throws MatrixException;
	public boolean isDeploymentPackage(Context pContext) throws MatrixException;
	public boolean isSpecializationPackage(Context pContext) throws MatrixException;
	public List<IPLMDictionaryUniqueKeyItf> getUniqueKeys(Context pContext) throws MatrixException;
	public List<IPLMDictionaryDimensionItf> getDimensions(Context pContext) throws MatrixException;
	/**
	 * Matches the attribute interface's method of the same name: no Context and no checked
	 * exception.
	 */
	public void setOnBuildDefinitionStream(boolean onBuildDefinitionStream);
}
