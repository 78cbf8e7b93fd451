/*
 * Read-only view of one attribute of the Public dictionary, queried for its naming, owner, NLS
 * label, primitive, default, authorized values, range, dimension and unit, protection, UI access
 * and flags. Every accessor except getName and isBasicAttribute takes a Context and can throw
 * MatrixException, so callers need an open session for them; those two need none.
 */
package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/** An attribute of the Public dictionary. */
public interface IPLMDictionaryPublicAttributeItf extends IPLMDictionaryPublicElementItf {

	public String getName();

	public String getFullName(Context context) throws MatrixException;

	public String getOwner(Context context) throws MatrixException;

	public String getPropertyValue(Context context, String propertyName) throws MatrixException;

	public String getNLSValue(Context context, String language, String defaultValue, boolean exact) throws MatrixException;

	public String getPrimitive(Context context) throws MatrixException;

	/**
	 * Declared as int, so a length always comes back as a primitive value and never as null.
	 */
	public int getMaxLength(Context context) throws MatrixException;

	public boolean hasDefault(Context context) throws MatrixException;

	public String getDefaultValue(Context context) throws MatrixException;

	public List<String> getAuthorizedValues(Context context) throws MatrixException;

	/**
	 * hasRangeDefined and getRange are separate calls; the interface leaves it to implementations
	 * what getRange gives when no range is defined.
	 */
	public boolean hasRangeDefined(Context context) throws MatrixException;

	public IPLMDictionaryPublicAttributeRangeItf getRange(Context context) throws MatrixException;

	public String getDimension(Context context) throws MatrixException;

	public String getPreferredUnit(Context context) throws MatrixException;

	public int getProtection(Context context) throws MatrixException;

	public String getUIAccess(Context context) throws MatrixException;

	public boolean isMultiValuated(Context context) throws MatrixException;

	public boolean isMultiline(Context context) throws MatrixException;

	public boolean isResetOnCloning(Context context) throws MatrixException;

	public boolean isResetOnRevision(Context context) throws MatrixException;

	public boolean isLocalAttribute(Context context) throws MatrixException;

	public boolean isBasicAttribute();
}
