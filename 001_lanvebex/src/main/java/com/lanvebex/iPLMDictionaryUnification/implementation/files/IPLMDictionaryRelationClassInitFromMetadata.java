/*
 * Adapts a metadata base class to the relation-class interface. It reuses the inherited
 * _VPLMBaseClass field and the name, package and property lookups of
 * IPLMDictionaryBaseClassInitFromMetadata. Subtypes, the parent and path types are each wrapped on
 * demand in fresh objects, so the hierarchy walks in isKindOf and isSpecialization stay within
 * relation-class wrappers. The public resource URI and aggregation queries go to the underlying
 * class, while the object-count query throws. The EKL name gains a prefix driven by one property.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryMqlCommand;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryBaseClass;
import com.lanvebex.plmdictionary.model.PLMDictionaryModeler;
import com.lanvebex.plmdictionary.model.PLMDictionaryPathType;
import com.lanvebex.plmdictionary.model.PLMDictionaryType;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Implémentation de l'Interface IPLMDictionaryRelationClassItf : dans cette classe on va implementer l'ensemble 
 * des methodes necessaire pour recuperer des informations dans le champs Metadata.
 *
 */
public class IPLMDictionaryRelationClassInitFromMetadata extends IPLMDictionaryBaseClassInitFromMetadata implements IPLMDictionaryRelationClassItf {

	public IPLMDictionaryRelationClassInitFromMetadata(PLMDictionaryBaseClass plmdbc) {
		super(plmdbc);
	}

	@SuppressWarnings("unchecked")
	public List<IPLMDictionaryEntityItf> getSubTypes(Context context,boolean deepLevel){
		// Unlike the path-type version, this subtype lookup receives the context. Each element is
		// cast to PLMDictionaryType as the loop reads it, and every one becomes a relation-class
		// wrapper.
		List<PLMDictionaryType> plmdpbcList = (List<PLMDictionaryType>) (List) _VPLMBaseClass.getSubTypes(context, deepLevel);
		List<IPLMDictionaryEntityItf> iplmdeiList = new ArrayList<IPLMDictionaryEntityItf>();
		for(PLMDictionaryType pLMDictionarypbc : plmdpbcList){
			iplmdeiList.add(new IPLMDictionaryRelationClassInitFromMetadata(pLMDictionarypbc));
		}
		return iplmdeiList;
	}
	/**
	 * Null at the root ends both upward walks; any other call builds a new wrapper on the
	 * supertype.
	 */
	public IPLMDictionaryRelationClassItf getParent(Context context) {
		if (_VPLMBaseClass.getSuperTypeImpl() !=null)
			return new IPLMDictionaryRelationClassInitFromMetadata(_VPLMBaseClass.getSuperTypeImpl());
		else
			return null;
	}

	/**
	 * Walks this class, then its ancestors, by exact name match. For R2 under R1, isKindOf("R1")
	 * on R2 fails on R2 and succeeds on its parent.
	 */
	public boolean isKindOf(Context context, String astring) throws MatrixException {
		//TODO Il faudrait renvoyer sur la fonction Metadata (à implementer)
		boolean result = false;
		if (this.getName().equals(astring)) {
			result = true;
		} 
		else {
			IPLMDictionaryRelationClassItf parent = getParent(context);
			if (parent != null) {
				result = parent.isKindOf(context, astring);
			}
		}
		return result;
	}

	@Override
	public boolean isIPLMDictionaryClass() {
		return false;
	}

	@Override
	public boolean isIPLMDictionaryInterface() {
		return false;
	}

	@Override
	public boolean isIPLMDictionaryRelationClass() {
		return true;
	}

	/**
	 * Requires the owning package's modeler to exist and to be of Specialization type, then scans
	 * strict ancestors only, stopping at the first that reports isOOTB. A relation class with no
	 * ancestors is never a specialization.
	 */
	@Override
	public boolean isSpecialization(Context context) throws MatrixException {
		boolean result=false;
		String conf = getPackageName(context);
		PLMDictionaryModeler model =
				(new IPLMDictionaryWrapper()).getModeler(context, conf);
		if (model!= null 
				&& new IPLMDictionaryPackageInitFromMetadata(model)
						.getPackageType(context) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization) {

			IPLMDictionaryRelationClassItf parentClass = getParent(context);
			while (parentClass != null && !result) {
				if (parentClass.isOOTB(context)) {
					result=true;
				} else {
					parentClass = (IPLMDictionaryRelationClassItf) parentClass.getParent(context);
				}
			}
		}
		return result;
	}

	@Override
	public List<String> getReferencedClassNames(Context context, IPLMDictionaryAccessUtil.IPLMDictionaryClause clause) throws MatrixException{
		//TODO Il faudrait renvoyer sur la fonction Metadata (à implementer)
		return null;
	}

	@Override
	public List<String> getReferencedRelationClassNames(Context context, IPLMDictionaryAccessUtil.IPLMDictionaryClause clause) throws MatrixException {
		//TODO Il faudrait renvoyer sur la fonction Metadata (à implementer)
		return null;
	}

	/**
	 * The persistent name is the plain metadata name, with no prefix added.
	 */
	@Override
	public String getPersistentName() {
		return getName();
	}

	@Override
	public int getSubClauseCardinality(Context context, IPLMDictionaryAccessUtil.IPLMDictionaryClause clause) throws MatrixException {
		//TODO Il faudrait renvoyer sur la fonction Metadata (à implementer)
		return 0;
	}

	/**
	 * Returns the same subtypes as getSubTypes, typed under the relation-class interface.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<IPLMDictionaryRelationClassItf> getSubRelations(Context context,boolean deepLevel) throws MatrixException{
		List<PLMDictionaryType> plmdpbcList = (List<PLMDictionaryType>) (List) _VPLMBaseClass.getSubTypes(context, deepLevel);
		List<IPLMDictionaryRelationClassItf> iplmdeiList = new ArrayList<IPLMDictionaryRelationClassItf>();
		for(PLMDictionaryType pLMDictionarypbc : plmdpbcList){
			iplmdeiList.add(new IPLMDictionaryRelationClassInitFromMetadata(pLMDictionarypbc));
		}
		return iplmdeiList;
	}

	/**
	 * Prefixes "Relation." when the OptionalRelationPrefix property has any non-null value.
	 * Example: class Foo with that property set gives Relation.Foo, and without it just Foo.
	 */
	@Override
	public String getEKLName(Context context) {
		String eklName;
		new IPLMDictionaryMqlCommand();
		IPLMDictionaryRelationClassInitFromMetadata bidon = new IPLMDictionaryRelationClassInitFromMetadata(this._VPLMBaseClass);
		eklName = bidon.getPropertyValue(context, "OptionalRelationPrefix") != null ? "Relation." : "";
		eklName += this._VPLMBaseClass.getName();
		return eklName;
	}

	/**
	 * Each raw path type is wrapped as IPLMDictionaryPathTypeInitFromMetadata, so callers navigate
	 * path types under that class's rules, including its throwing URI query.
	 */
	@SuppressWarnings("unchecked")
	public List<IPLMDictionaryPathTypeItf> getPathTypes(Context context) throws MatrixException {
		List<PLMDictionaryPathType> plmPathTypeList = (List<PLMDictionaryPathType>) (List) _VPLMBaseClass.getPathTypes(context);
		List<IPLMDictionaryPathTypeItf> iplmPathTypeList = new ArrayList<IPLMDictionaryPathTypeItf>();
		for(PLMDictionaryPathType plmPathtype : plmPathTypeList){
			iplmPathTypeList.add(new IPLMDictionaryPathTypeInitFromMetadata(plmPathtype));
		}
		return iplmPathTypeList;
	}

	/**
	 * Always throws for a relation class, so callers must guard this call.
	 */
	@Override
	public boolean isLowObjectCount(Context context, boolean bl) throws MatrixException {
		throw new MatrixException("<ERROR>: islowobjectCount function is only implemented for a Type.");
	}
	@Override
	public String getPublicResourceURI(Context context) throws MatrixException {
		return _VPLMBaseClass.getPublicResourceURI(context);
	}

	/**
	 * Aggregation answers come straight from the underlying class, unlike the path-type wrapper,
	 * which always answers false.
	 */
	@Override
	public boolean isMayBeAggregated(Context context, boolean bl) throws MatrixException {
		return _VPLMBaseClass.isMayBeAggregated(context, bl);
	}

	@Override
	public boolean isAggregated(Context context, boolean bl) throws MatrixException {
		return _VPLMBaseClass.isAggregated(context, bl);
	}
}
