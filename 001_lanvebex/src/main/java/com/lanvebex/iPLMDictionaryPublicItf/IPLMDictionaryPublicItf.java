/*
 * Entry contract of the Public dictionary: from a session Context and a name, it returns the
 * matching package, type, relationship, interface or unique key, answers isERPackageWeb for a
 * package name, and hands out a resource updater.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/** The Public dictionary: entry point of the Public API. */
public interface IPLMDictionaryPublicItf {

	/**
	 * getInterface takes the same useMemory flag; only these two lookups let the caller choose it.
	 */
	public IPLMDictionaryPublicPackageItf getPackage(Context context, String packageName, boolean useMemory) throws MatrixException;

	public IPLMDictionaryPublicClassItf getClass(Context context, String className) throws MatrixException;

	public IPLMDictionaryPublicRelationClassItf getRelationClass(Context context, String relationClassName) throws MatrixException;

	public IPLMDictionaryPublicInterfaceItf getInterface(Context context, String interfaceName, boolean useMemory) throws MatrixException;

	public IPLMDictionaryPublicUniqueKeyItf getUniqueKey(Context context, String uniqueKeyName) throws MatrixException;

	public boolean isERPackageWeb(Context context, String packageName) throws MatrixException;

	public IPLMDictionaryPublicResourceItf getResourcesUpdater(Context context);
}
