/*
 * Adapts one parsed dictionary metadata class to the unified dictionary access calls: each method
 * reads the wrapped metadata object given to the constructor and turns its raw values (strings,
 * lists, procedures, extensions) into enum values or wrapper objects. Attributes, volatiles,
 * procedures and extending interfaces are each wrapped in a matching InitFromMetadata adapter
 * built on every call, so callers get fresh wrapper lists. Package-level questions (out-of-the-box
 * or not, customer modeler or not) look up the modeler through a new IPLMDictionaryWrapper by
 * package name. Several accessors ignore the context argument and answer from the metadata alone.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryPolicy;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVault;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVolatile;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryStaticMOne;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.behavior.IPLMDictionaryProgramItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryAttribute;
import com.lanvebex.plmdictionary.model.PLMDictionaryBaseClass;
import com.lanvebex.plmdictionary.model.PLMDictionaryExtensionType;
import com.lanvebex.plmdictionary.model.PLMDictionaryModeler;
import com.lanvebex.plmdictionary.model.PLMDictionaryType;
import com.lanvebex.plmdictionary.model.PLMDictionaryVolatile;
import com.lanvebex.plmdictionary.model.behavioral.PLMDictionaryProcedure;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryBaseClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryBaseClassInitFromMetadata {
	/**
	 * The wrapped metadata class that every accessor reads; subclasses reach it directly, and it
	 * must be non-null because accessors dereference it without a check.
	 */
	protected PLMDictionaryBaseClass _VPLMBaseClass = null;

	public IPLMDictionaryBaseClassInitFromMetadata(final PLMDictionaryBaseClass VPLMBaseClass) {
		_VPLMBaseClass = VPLMBaseClass;
	}

	public IPLMDictionaryAccessUtil.IPLMDictionaryCoreType getCoreType(final Context context) {
		return IPLMDictionaryAccessUtil.IPLMDictionaryCoreType.fromString(_VPLMBaseClass.getCoreType());
	}

	public boolean hasContextKeyAttribute(final Context context) {
		return _VPLMBaseClass.hasContextKeyAttribute();
	}

	public IPLMDictionaryAttributeItf getContextKeyAttribute(final Context context) {
		return this.getAttribute(context, _VPLMBaseClass.getContextKeyAttributeName());
	}

	/**
	 * Matching is exact and case-sensitive: "Programmer" and "ProgrammerOnly" map to their enum
	 * values, while null or any other text, such as "programmer", yields NONE.
	 */
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(final Context context) {
		final String customerExposition = _VPLMBaseClass.getCustomerExposition();
		if (customerExposition != null) {
			if (customerExposition.equals("Programmer")) {
				return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
			} else if (customerExposition.equals("ProgrammerOnly")) {
				return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY;
			}
		}
		return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.NONE;
	}

	public boolean isAbstract(final Context context) {
		return _VPLMBaseClass.isAbstract();
	}

	/**
	 * Only a root class (no supertype) named exactly PLMEntity or PLMInstance gets the static
	 * basic attributes, placed before its own; any other root class and every derived class return
	 * only the metadata attributes.
	 */
	public List<IPLMDictionaryAttributeItf> getAttributes(final Context context, final boolean includeHidden) {
		final List<IPLMDictionaryAttributeItf> retour = new ArrayList<IPLMDictionaryAttributeItf>();
		if (_VPLMBaseClass.getSuperTypeImpl() == null) {
			if (this.getName().compareTo("PLMEntity") == 0) {
				retour.addAll(IPLMDictionaryStaticMOne.getBTBasics());
			} else if (this.getName().compareTo("PLMInstance") == 0) {
				retour.addAll(IPLMDictionaryStaticMOne.getRTBasics());
			}
		}
		for (final PLMDictionaryAttribute attr : (List<PLMDictionaryAttribute>) (List) _VPLMBaseClass
				.getAttributes(includeHidden)) {
			retour.add(new IPLMDictionaryAttributeInitFromMetadata(attr));
		}
		return retour;
	}

	/**
	 * Returns null when no attribute of that name exists, or when a qualified name's owner does
	 * not match; for "Part.Length" the lookup uses "Length" and succeeds only if that attribute's
	 * base class is named "Part".
	 */
	public IPLMDictionaryAttributeItf getAttribute(final Context context, final String attributeName) {
		IPLMDictionaryAttributeInitFromMetadata retour = null;
		String stringName = attributeName;
		// A qualified name "Owner.attribute" only matches when the attribute belongs to that owner
		final String[] nameSplit = attributeName.split("\\.", 2);
		if (nameSplit.length == 2) {
			stringName = nameSplit[1];
		}
		final PLMDictionaryAttribute attribut = _VPLMBaseClass.getAttributeImpl(stringName);
		if (attribut != null) {
			if (nameSplit.length == 2) {
				final IVPLMCoreDictionaryBaseClass attributeBaseClass = attribut.getBaseClass(context);
				if (attributeBaseClass != null && attributeBaseClass.getName(context).equals(nameSplit[0])) {
					retour = new IPLMDictionaryAttributeInitFromMetadata(attribut);
				}
			} else {
				retour = new IPLMDictionaryAttributeInitFromMetadata(attribut);
			}
		}
		return retour;
	}

	public String getPropertyValue(final Context context, final String propertyName) {
		return _VPLMBaseClass.getPropertyValue(propertyName);
	}

	/**
	 * Builds one name/value pair per property name, reading each value again from the metadata, in
	 * the order the metadata returns the names.
	 */
	public List<IPLMDictionaryProperty> getProperties(final Context context) {
		final List<IPLMDictionaryProperty> retour = new ArrayList<IPLMDictionaryProperty>();
		for (final String propName : (List<String>) (List) _VPLMBaseClass.getPropertiesNames()) {
			retour.add(new IPLMDictionaryProperty(propName, _VPLMBaseClass.getPropertyValue(propName)));
		}
		return retour;
	}

	/**
	 * These basic attribute names are fixed strings, the same for every wrapped class, and do not
	 * consult the metadata.
	 */
	public String getOwnerAttributeName() {
		return "owner";
	}

	public String getOrganizationAttributeName() {
		return "organization";
	}

	public String getProjectAttributeName() {
		return "project";
	}

	public String getRevisionAttributeName() {
		return "revision";
	}

	public String getMaturityAttributeName() {
		return "current";
	}

	public String getCreateDateAttributeName() {
		return "originated";
	}

	public String getModificationAttributeName() {
		return "modified";
	}

	public String getReservedAttributeName() {
		return "reserved";
	}

	public String getReservedByAttributeName() {
		return "reservedby";
	}

	public List<IPLMDictionaryPolicy> getPolicies(final Context context) {
		return null;
	}

	public IPLMDictionaryVault getVault(final Context context) {
		return null;
	}

	public String getXMLExposition(final Context context) {
		return _VPLMBaseClass.getCAAExposition();
	}

	public String getInstName(final Context context) {
		return _VPLMBaseClass.getInstName();
	}

	/**
	 * Splits the semicolon-separated instance-name string, so "A;B" gives ["A", "B"]; Java's split
	 * drops trailing empty pieces, so "A;B;" also gives two entries, while a leading ";" yields an
	 * empty first entry.
	 */
	public ArrayList<String> getInstNames(final Context context) {
		final ArrayList<String> retour = new ArrayList<String>();
		final String TNR = _VPLMBaseClass.getInstName();
		// A missing or empty instance name yields an empty list rather than null.
		if (TNR == null || TNR.isEmpty()) {
			return retour;
		}
		String[] instNamePart = TNR.split(";");
		for (int i = 0; i < instNamePart.length; i++) {
			retour.add(instNamePart[i]);
		}
		return retour;
	}

	/**
	 * Unlike getAttributes, hidden attributes are always excluded and the static basic attributes
	 * are never added, even for the root classes.
	 */
	public List<IPLMDictionaryAttributeItf> getAttributesWithoutBasic(final Context context) {
		final List<IPLMDictionaryAttributeItf> retour = new ArrayList<IPLMDictionaryAttributeItf>();
		for (final PLMDictionaryAttribute attr : (List<PLMDictionaryAttribute>) (List) _VPLMBaseClass
				.getAttributes(false)) {
			retour.add(new IPLMDictionaryAttributeInitFromMetadata(attr));
		}
		return retour;
	}

	public List<IPLMDictionaryVolatileItf> getVolatiles(final Context context, final boolean includeHidden)
			throws MatrixException {
		final List<IPLMDictionaryVolatileItf> retour = new ArrayList<>();
		for (final PLMDictionaryVolatile volatile_ : (List<PLMDictionaryVolatile>) (List) _VPLMBaseClass
				.getVolatiles(includeHidden)) {
			retour.add(new IPLMDictionaryVolatileInitFromMetadata(volatile_));
		}
		return retour;
	}

	/**
	 * The found volatile is wrapped twice, its metadata adapter inside an IPLMDictionaryVolatile
	 * that also keeps the requested name.
	 */
	public IPLMDictionaryVolatileItf getVolatile(final Context context, final String attributeName)
			throws MatrixException {
		return new IPLMDictionaryVolatile(
				new IPLMDictionaryVolatileInitFromMetadata(_VPLMBaseClass.getVolatile2(attributeName)), attributeName);
	}

	public String getName() {
		return _VPLMBaseClass.getName();
	}

	public String getCestampAttributeName() {
		return "cestamp";
	}

	public String getUserExitImplName(final Context context, final String methodSignature) throws MatrixException {
		return null;
	}

	public boolean isExtensible(final Context context) {
		return _VPLMBaseClass.isCustomerExtensible();
	}

	public boolean isSpecializable(final Context context) throws MatrixException {
		return _VPLMBaseClass.isSpecializable();
	}

	/**
	 * Uses the metadata isExtensible flag here, whereas isExtensible and isExtensibleDeclared
	 * above answer from isCustomerExtensible.
	 */
	public boolean isSpecializableOrExtensible(final Context context) throws MatrixException {
		return _VPLMBaseClass.isSpecializable() || _VPLMBaseClass.isExtensible();
	}

	/**
	 * Returns null when no procedure matches the usage and name; any exception from the lookup,
	 * checked or not, reaches the caller wrapped in a RuntimeException.
	 */
	public IPLMDictionaryProgramItf getProcedure(final Context context, final String methodUsage,
			final String methodName) throws MatrixException {
		try {
			PLMDictionaryProcedure procedure = _VPLMBaseClass.getProcedureForMethodUsageImpl(methodUsage, methodName);
			if (procedure == null) {
				return null;
			}
			return new IPLMDictionaryProcedureFromMetadata(procedure);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean supportsCustomEvent(final Context context, final String customEvent) throws MatrixException {
		return _VPLMBaseClass.supportMethodType(customEvent);
	}

	public String getPackageName(final Context context) throws MatrixException {
		return _VPLMBaseClass.getPackageName();
	}

	public boolean isCusto(final Context context) throws MatrixException {
		return _VPLMBaseClass.isCustoType();
	}

	public String getDisciplineTypeName(String disciplineName) throws MatrixException {
		return new IPLMDictionaryWrapper().getDisciplineName(disciplineName);
	}

	public boolean fromFileDico() {
		return true;
	}

	public boolean isExtensibleDeclared(Context context) throws MatrixException {
		return _VPLMBaseClass.isCustomerExtensible();
	}

	/**
	 * True only when the class's package resolves to a modeler whose package type is Top; an
	 * unknown package gives false.
	 */
	public boolean isOOTB(final Context context) throws MatrixException {
		boolean isOOTB = false;
		final String packageName = this.getPackageName(context);
		final PLMDictionaryModeler modeler = new IPLMDictionaryWrapper().getModeler(packageName);
		if (modeler != null) {
			final IPLMDictionaryPackageInitFromMetadata package_ = new IPLMDictionaryPackageInitFromMetadata(modeler);
			if (package_.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Top) {
				isOOTB = true;
			}
		}
		return isOOTB;
	}

	/**
	 * True when the package's modeler is not a customer modeler; an unknown package gives false.
	 */
	public boolean isV2Type(final Context context) throws MatrixException {
		boolean isV2Type = false;
		final String packageName = this.getPackageName(context);
		final PLMDictionaryModeler modeler = new IPLMDictionaryWrapper().getModeler(context, packageName);
		if (modeler != null) {
			isV2Type = !modeler.isCustoModeler();
		}
		return isV2Type;
	}

	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean withBasic) {
		return getExtendingInterfaces(context, withBasic, false, false);
	}

	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean withBasic,
			boolean excludeUnsearchable, boolean programmerOnly) {
		return getExtendingInterfaces(context, withBasic, excludeUnsearchable, programmerOnly, 0);
	}
	/**
	 * Mode 0 is what the shorter overloads pass; only mode 1 reads the Automatic property, so with
	 * any other mode no extension is marked for automatic deployment.
	 */
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean withBasic,
			boolean excludeUnsearchable, boolean programmerOnly, int mode) {
		IPLMDictionaryExtensionInitFromMetadata iplmdicinstance = null;
		List<IPLMDictionaryInterfaceItf> list = new ArrayList<IPLMDictionaryInterfaceItf>();
		Iterator<PLMDictionaryExtensionType> iterator = null;

		// Only types carry extensions
		if (_VPLMBaseClass instanceof PLMDictionaryType) {
			// Requests extension types with the given basic flag and a fixed true second flag; for
			// a non-type base class the iterator stays null and the result is an empty list.
			iterator = ((PLMDictionaryType) _VPLMBaseClass).getExtensionTypes(context, withBasic, true).iterator();
		}
		while (iterator != null && iterator.hasNext()) {
			PLMDictionaryExtensionType extension = iterator.next();
			String declExposition = extension.getCustomerExposition(context);
			String searchable = extension.getPropertyValue(context, "Searchable");
			String packageName = extension.getPackageName();
			String automatic = "";
			if (mode == 1)
				automatic = extension.getPropertyValue(context, "Automatic");

			// An extension is kept only if it has a package name, it is declared "Programmer" when
			// programmerOnly is set, and, when excludeUnsearchable is set, its Searchable property
			// is absent or "Yes".
			if (packageName != null
					&& (!programmerOnly || "Programmer".equals(declExposition))
					&& (!excludeUnsearchable || searchable == null || "Yes".equals(searchable))) {

				// This marks the extension metadata object itself before it is wrapped, so the
				// flag stays on that object after this call.
				if (automatic != null && "Yes".equals(automatic))
					extension.setAutomaticDeploymentInterface();

				iplmdicinstance = new IPLMDictionaryExtensionInitFromMetadata(extension);
				list.add((IPLMDictionaryInterfaceItf) iplmdicinstance);
			}
		}
		return list;
	}
}
