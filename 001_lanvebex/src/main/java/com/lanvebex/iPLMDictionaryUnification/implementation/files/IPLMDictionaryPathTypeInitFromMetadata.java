/*
 * Adapts a metadata base class to the path-type interface. It inherits the shared _VPLMBaseClass
 * field, along with name, package and property access, from
 * IPLMDictionaryBaseClassInitFromMetadata. Hierarchy queries wrap each raw subtype or supertype in
 * a fresh instance of this class, so moving up or down always yields path-type wrappers and none
 * is cached. isKindOf and isSpecialization climb that chain one getParent call at a time until the
 * supertype is null. The resource URI and object-count queries throw, while both aggregation
 * queries answer false.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryBaseClass;
import com.lanvebex.plmdictionary.model.PLMDictionaryModeler;
import com.lanvebex.plmdictionary.model.PLMDictionaryType;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Implémentation de l'Interface IPLMDictionaryPathTypeItf : dans cette classe on va implementer l'ensemble 
 * des methodes necessaire pour recuperer des informations dans le champs Metadata.
 *
 */
public class IPLMDictionaryPathTypeInitFromMetadata extends IPLMDictionaryBaseClassInitFromMetadata implements IPLMDictionaryPathTypeItf {

	public IPLMDictionaryPathTypeInitFromMetadata(PLMDictionaryBaseClass plmdbc) {
		super(plmdbc);
	}

	@SuppressWarnings("unchecked")
	public List<IPLMDictionaryEntityItf> getSubTypes(Context context,boolean deepLevel){
		// The raw (List) cast only lifts the generic check; each element is cast to
		// PLMDictionaryType when the loop reads it. The Context argument is not used here, since
		// this subtype lookup takes only the depth flag.
		List<PLMDictionaryType> plmdpbcList = (List<PLMDictionaryType>) (List) _VPLMBaseClass.getSubTypes(deepLevel);
		List<IPLMDictionaryEntityItf> iplmdeiList = new ArrayList<IPLMDictionaryEntityItf>();
		for(PLMDictionaryType pLMDictionarypbc : plmdpbcList){
			iplmdeiList.add(new IPLMDictionaryPathTypeInitFromMetadata(pLMDictionarypbc));
		}
		return iplmdeiList;
	}

	/**
	 * Returns null at the root, which ends the upward walks in isKindOf and isSpecialization;
	 * otherwise every call builds a new wrapper, so two calls never return the same object.
	 */
	public IPLMDictionaryPathTypeInitFromMetadata getParent(Context context) {
		if (_VPLMBaseClass.getSuperTypeImpl() !=null)
			return new IPLMDictionaryPathTypeInitFromMetadata(_VPLMBaseClass.getSuperTypeImpl());
		else
			return null;
	}

	/**
	 * Does a case-sensitive name match against this type, then recursively against each ancestor.
	 * Example: for chain C under B under A, isKindOf("A") on C compares C, then B, then A and
	 * returns true; an unknown name returns false once the root is passed.
	 */
	public boolean isKindOf(Context context, String astring) throws MatrixException {
		//TODO Il faudrait renvoyer sur la fonction Metadata (à implementer)
		boolean result = false;
		if (this.getName().equals(astring)) {
			result = true;
		} 
		else {
			IPLMDictionaryPathTypeItf pathType = getParent(context);
			if (pathType != null) {
				result = pathType.isKindOf(context, astring);
			}
		}
		return result;
	}

	@Override
	public boolean isIPLMDictionaryClass() {
		return true;
	}

	@Override
	public boolean isIPLMDictionaryInterface() {
		return false;
	}

	@Override
	public boolean isIPLMDictionaryRelationClass() {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<IPLMDictionaryPathTypeItf> getSubClasses(Context context, boolean bl) throws MatrixException{
		//TODO Il faudrait renvoyer sur la fonction Metadata (à implementer)
		List<PLMDictionaryType> plmdpbcList = (List<PLMDictionaryType>) (List) _VPLMBaseClass.getSubTypes(bl);
		List<IPLMDictionaryPathTypeItf> iplmdeiList = new ArrayList<IPLMDictionaryPathTypeItf>();
		for(PLMDictionaryType pLMDictionarypbc : plmdpbcList){
			iplmdeiList.add((IPLMDictionaryPathTypeItf) new IPLMDictionaryPathTypeInitFromMetadata(pLMDictionarypbc));
		}
		return iplmdeiList;
	}

	/**
	 * True only when two things hold: the owning package resolves to a modeler whose package type
	 * is Specialization, and some strict ancestor, not this type itself, reports isOOTB. The loop
	 * stops at the first such ancestor or at the root.
	 */
	public boolean isSpecialization(Context context) throws MatrixException {
		//TODO Il faudrait renvoyer sur la fonction Metadata (à implementer)
		boolean result=false;
		String conf = getPackageName(context);
		PLMDictionaryModeler model =
				(new IPLMDictionaryWrapper()).getModeler(context, conf);
		if (model!= null 
				&& new IPLMDictionaryPackageInitFromMetadata(model)
				.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization) {

			IPLMDictionaryClassItf parentClass = (IPLMDictionaryClassItf) getParent(context);
			while (parentClass != null && !result) {
				if (parentClass.isOOTB(context)) {
					result=true;
				} else {
					parentClass = (IPLMDictionaryClassItf) parentClass.getParent(context);
				}
			}
		}
		return result;
	}

	/**
	 * Non supporte pour un type de chemin : leve toujours une MatrixException.
	 * @param context the eMatrix <code>Context</code> object
	 * @param bl 
	 * @throws MatrixException
	 */
	public boolean isLowObjectCount(Context context, boolean bl) throws MatrixException {
		throw new MatrixException("<ERROR>: islowobjectCount function is only implemented for a Type.");
	}

	/**
	 * Unsupported like isLowObjectCount: every call throws, so callers handling mixed entities
	 * must expect MatrixException here.
	 */
	public String getPublicResourceURI(Context context) throws MatrixException {
		throw new MatrixException("<ERROR>: getPublicResourceURI function is only implemented for a Type.");
	}

	public boolean isMayBeAggregated(Context context, boolean bl) throws MatrixException {
		return false;
	}

	public boolean isAggregated(Context context, boolean bl) throws MatrixException {
		return false;

	}
}
