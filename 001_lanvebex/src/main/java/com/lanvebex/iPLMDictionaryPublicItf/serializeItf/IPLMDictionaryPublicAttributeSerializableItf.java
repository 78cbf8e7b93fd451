/*
 * Supplies one attribute's definition as separate facets, each with its own getter: primitive,
 * maximum length, default, authorized values, range, magnitude, protection code, value flags and
 * properties. Each of these getters takes the session Context and may throw MatrixException.
 * getName and the one setter need no Context. getIPLMAttribute links the client attribute back to
 * a dictionary attribute and, unlike the rest, may throw any Exception.
 */
package com.lanvebex.iPLMDictionaryPublicItf.serializeItf;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** A client-supplied attribute to serialize. */
public interface IPLMDictionaryPublicAttributeSerializableItf {

	public String getName();

	/** @return the simple type name read by IPLMDictionarySimpleType.fromString */
	public String getPrimitive(Context context) throws MatrixException;

	public int getMaxLength(Context context) throws MatrixException;

	public boolean hasDefault(Context context) throws MatrixException;

	public String getDefaultValue(Context context) throws MatrixException;

	public List<String> getAuthorizedValues(Context context) throws MatrixException;

	public boolean hasRangeDefined(Context context) throws MatrixException;

	public String getMagnitude(Context context) throws MatrixException;

	/** @return the protection as IPLMDictionaryProtection.toInt() */
	public int getProtection(Context context) throws MatrixException;

	public boolean isMultiValuated(Context context) throws MatrixException;

	public boolean isMultiline(Context context) throws MatrixException;

	public boolean isPLMImpacting(Context context) throws MatrixException;

	public boolean isResetOnCloning(Context context) throws MatrixException;

	public boolean isResetOnRevision(Context context) throws MatrixException;

	/**
	 * Properties come back as serializable property objects, while getPropertyValue reads a single
	 * one by name.
	 */
	public List<IPLMDictionaryPublicPropertySerializableItf> getProperties(Context context) throws MatrixException;

	public String getPropertyValue(Context context, String propertyName) throws MatrixException;

	/**
	 * The only setter here; how the getters react to this flag is up to the implementation.
	 */
	public void setOnBuildDefinitionStream(boolean onBuildDefinitionStream);

	/** @return the dictionary attribute this one stands for, looked up through the given dictionary */
	public IPLMDictionaryPublicAttributeItf getIPLMAttribute(Context context, IPLMDictionaryPublicItf dictionary) throws Exception;
}
