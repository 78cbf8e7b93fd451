/*
 * Extends the base-class metadata adapter with type-hierarchy navigation: parents, subtypes and
 * subclasses are returned as new adapters around the corresponding metadata types. Ancestry checks
 * such as isKindOf and isSpecialization climb the parent chain one adapter at a time until a match
 * or the root. Path types and the aggregation and object-count flags are forwarded to the wrapped
 * metadata.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryBaseClass;
import com.lanvebex.plmdictionary.model.PLMDictionaryModeler;
import com.lanvebex.plmdictionary.model.PLMDictionaryPathType;
import com.lanvebex.plmdictionary.model.PLMDictionaryType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryClassInitFromMetadata extends IPLMDictionaryBaseClassInitFromMetadata
		implements IPLMDictionaryClassItf {

	public IPLMDictionaryClassInitFromMetadata(final PLMDictionaryBaseClass VPLMBaseClass) {
		super(VPLMBaseClass);
	}

	/**
	 * Subtypes are deduplicated by name before wrapping, so each name appears once, at its first
	 * position.
	 */
	public List<IPLMDictionaryEntityItf> getSubTypes(final Context context, final boolean withBasic) {
		final List<IPLMDictionaryEntityItf> retour = new ArrayList<>();
		final List<PLMDictionaryType> subtypes = this.removeDuplicatedTypes(context,
				_VPLMBaseClass.getSubTypes(context, withBasic));
		for (final PLMDictionaryType subtypeType : subtypes) {
			retour.add(new IPLMDictionaryClassInitFromMetadata(subtypeType));
		}
		return retour;
	}

	/**
	 * Keeps the first type seen for each name and drops later ones with the same name, preserving
	 * the input order.
	 */
	private List<PLMDictionaryType> removeDuplicatedTypes(final Context context, final List<PLMDictionaryType> types) {
		final List<PLMDictionaryType> retour = new ArrayList<>();
		final Set<String> addedNames = new HashSet<String>();
		for (final PLMDictionaryType item : types) {
			if (addedNames.add(item.getName(context))) {
				retour.add(item);
			}
		}
		return retour;
	}

	/**
	 * Returns null for a root class; otherwise a new adapter around the supertype, so repeated
	 * calls give distinct objects.
	 */
	public IPLMDictionaryClassItf getParent(final Context context) {
		final PLMDictionaryBaseClass parent = _VPLMBaseClass.getSuperTypeImpl();
		if (parent != null) {
			return new IPLMDictionaryClassInitFromMetadata(parent);
		} else {
			return null;
		}
	}

	/**
	 * Recurses up the parent chain, comparing names exactly; for C deriving from B deriving from
	 * A, isKindOf("A") checks C, then B, then A and returns true, and a name matching nothing
	 * reaches the root and returns false.
	 */
	public boolean isKindOf(final Context context, final String baseName) throws MatrixException {
		boolean retour = false;
		if (this.getName().equals(baseName)) {
			retour = true;
		} else {
			final IPLMDictionaryClassItf parent = this.getParent(context);
			if (parent != null) {
				retour = parent.isKindOf(context, baseName);
			}
		}
		return retour;
	}

	public boolean isIPLMDictionaryClass() {
		return true;
	}

	public boolean isIPLMDictionaryInterface() {
		return false;
	}

	public boolean isIPLMDictionaryRelationClass() {
		return false;
	}

	/**
	 * Unlike getSubTypes, no duplicate removal is done, so a name returned twice by the metadata
	 * appears twice here.
	 */
	public List<IPLMDictionaryClassItf> getSubClasses(final Context context, final boolean withBasic)
			throws MatrixException {
		final List<IPLMDictionaryClassItf> retour = new ArrayList<>();
		for (final PLMDictionaryType item : (List<PLMDictionaryType>) (List) _VPLMBaseClass.getSubTypes(context,
				withBasic)) {
			retour.add(new IPLMDictionaryClassInitFromMetadata(item));
		}
		return retour;
	}

	/**
	 * True only when the class's package is of type Specialization and some ancestor, starting
	 * from the parent and not the class itself, is out-of-the-box; a class in such a package whose
	 * whole chain is custom returns false.
	 */
	@Override
	public boolean isSpecialization(Context context) throws MatrixException {
		boolean isSpecialization = false;
		final String packageName = this.getPackageName(context);
		final PLMDictionaryModeler modeler = new IPLMDictionaryWrapper().getModeler(context, packageName);
		if (modeler != null) {
			final IPLMDictionaryPackageInitFromMetadata package_ = new IPLMDictionaryPackageInitFromMetadata(modeler);
			if (package_.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization) {
				// A specialization must derive from an out-of-the-box type
				IPLMDictionaryClassItf inheritedType = this.getParent(context);
				// Stops at the first out-of-the-box ancestor; reaching the root without one leaves
				// the result false.
				while (inheritedType != null) {
					if (inheritedType.isOOTB(context)) {
						isSpecialization = true;
						break;
					}
					inheritedType = (IPLMDictionaryClassItf) inheritedType.getParent(context);
				}
			}
		}
		return isSpecialization;
	}

	@Override
	public List<IPLMDictionaryPathTypeItf> getPathTypes(Context context) throws MatrixException {
		List<IPLMDictionaryPathTypeItf> result = new ArrayList<>();
		final List<PLMDictionaryPathType> pTypes = (List<PLMDictionaryPathType>) (List) _VPLMBaseClass
				.getPathTypes(context);
		for (final PLMDictionaryPathType pathType : pTypes) {
			result.add(new IPLMDictionaryPathTypeInitFromMetadata(pathType));
		}
		return result;
	}

	@Override
	public boolean isLowObjectCount(Context context, boolean hierarchy) throws MatrixException {
		return _VPLMBaseClass.isLowObjectCount(context, hierarchy);
	}

	@Override
	public String getPublicResourceURI(Context context) throws MatrixException {
		return _VPLMBaseClass.getPublicResourceURI(context);
	}

	@Override
	public boolean isMayBeAggregated(Context context, boolean hierarchy) throws MatrixException {
		return _VPLMBaseClass.isMayBeAggregated(context, hierarchy);
	}

	@Override
	public boolean isAggregated(Context context, boolean hierarchy) throws MatrixException {
		return _VPLMBaseClass.isAggregated(context, hierarchy);
	}
}
