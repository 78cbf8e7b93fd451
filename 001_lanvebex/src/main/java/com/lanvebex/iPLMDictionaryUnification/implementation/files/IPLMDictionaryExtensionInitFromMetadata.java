/*
 * Wraps one extension type read from dictionary metadata and answers interface queries about it,
 * mostly by delegating to the wrapped object and wrapping each model object it returns
 * (attributes, volatiles, scopes, supertype, subtypes) in a new matching metadata adapter. Queries
 * that have no counterpart in the extension return null, an empty list or a fixed boolean, and two
 * of them throw. The OOTB, specialization, customer and deployment checks look up the owning
 * package through IPLMDictionaryWrapper and read its package type via
 * IPLMDictionaryPackageInitFromMetadata. Some of these checks also walk up the parent chain.
 * Nothing is cached, so each call rebuilds its adapters and lookups.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryPolicy;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVault;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryAttribute;
import com.lanvebex.plmdictionary.model.PLMDictionaryExtensionType;
import com.lanvebex.plmdictionary.model.PLMDictionaryModeler;
import com.lanvebex.plmdictionary.model.PLMDictionaryType;
import com.lanvebex.plmdictionary.model.PLMDictionaryVolatile;
import com.lanvebex.vplmcoredictionaryinterfaces.IVPLMCoreDictionaryBaseClass;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryExtensionInitFromMetadata implements IPLMDictionaryInterfaceItf {
	/**
	 * Set once by the constructor and dereferenced without a null check by most delegating
	 * methods, so constructing with null makes those calls throw NullPointerException.
	 */
	private PLMDictionaryExtensionType _VPLMExtension = null;

	public IPLMDictionaryExtensionInitFromMetadata(PLMDictionaryExtensionType extension) {
		_VPLMExtension = extension;
	}

	@Override
	public boolean isAbstract(Context context) throws MatrixException {
		return _VPLMExtension.isAbstract();
	}

	@Override
	public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException {
		List<IPLMDictionaryProperty> plmdp = new ArrayList<IPLMDictionaryProperty>();
		List<String> propNameList = _VPLMExtension.getPropertiesNames();
		for (String name : propNameList) {
			plmdp.add(new IPLMDictionaryProperty(name, _VPLMExtension.getPropertyValue(name)));
		}
		return plmdp;
	}

	@Override
	public String getPropertyValue(Context context, String name) throws MatrixException {
		return _VPLMExtension.getPropertyValue(name);
	}

	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException {
		String exposition = _VPLMExtension.getCustomerExposition();
		if(exposition!=null) {
			if(exposition.equals("Programmer")) {
				return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMER;
			} else if(exposition.equals("ProgrammerOnly")) {
				return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.PROGRAMMERONLY;
			} 
		}

		return IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition.NONE;
	}

	@Override
	public String getInstName(Context context) throws MatrixException {
		return null;
	}

	@Override
	public ArrayList<String> getInstNames(Context context) {
		ArrayList<String> empty = new ArrayList<String>();
		return empty;
	}

	@Override
	public List<IPLMDictionaryAttributeItf> getAttributes(Context context, boolean deployement) throws MatrixException {
		List<IPLMDictionaryAttributeItf> list = new ArrayList<IPLMDictionaryAttributeItf>();
		List<PLMDictionaryAttribute> attrs=_VPLMExtension.getAttributes(context, deployement);
		for(PLMDictionaryAttribute current : attrs) {
			list.add(new IPLMDictionaryAttributeInitFromMetadata(current));			
		}

		return list;
	}

	@Override
	public IPLMDictionaryAttributeItf getAttribute(Context context, String name) throws MatrixException {
		IPLMDictionaryAttributeInitFromMetadata retour = null;
		// The name may be qualified as "Owner.attr". The split uses limit 2, so only the first dot
		// counts: "A.b.c" gives owner "A" and looks up "b.c". A null name throws from split.
		String simpleName = name;
		String[] splitted = name.split("\\.", 2);
		int length = splitted.length;
		if (length==2) {
			simpleName = splitted[1];
		}
		PLMDictionaryAttribute current = _VPLMExtension.getAttributeImpl(simpleName);
		if(current!=null) {
			// For a qualified name, the attribute is returned only when its base class exists and
			// its name equals the prefix exactly, otherwise null. An unqualified name returns
			// whatever the lookup finds.
			if(length==2) {
				IVPLMCoreDictionaryBaseClass baseClass = current.getBaseClass(context);
				if(baseClass!=null && baseClass.getName(context).equals(splitted[0])) {
					retour = new IPLMDictionaryAttributeInitFromMetadata(current);
				}
			} else {
				retour = new IPLMDictionaryAttributeInitFromMetadata(current);
			}
		}
		return retour;
	}

	@Override
	public IPLMDictionaryEntityItf getParent(Context context) throws MatrixException {
		// The supertype is cast to an extension type, so the parent is always another extension
		// adapter. A null supertype marks a root and ends the parent walks in isKindOf and the
		// classification checks below.
		PLMDictionaryExtensionType spType = (PLMDictionaryExtensionType) _VPLMExtension.getSuperTypeImpl();
		if(spType!=null){
			return new IPLMDictionaryExtensionInitFromMetadata(spType);
		}
		return null;
	}

	@Override
	public List<IPLMDictionaryEntityItf> getSubTypes(Context context, boolean deployment) throws MatrixException {
		// Uses the context-taking overload of getSubExtensionTypes, while getSubInterfaces uses
		// the one without context; both wrap each result in a new adapter.
		List<PLMDictionaryExtensionType> exts = _VPLMExtension.getSubExtensionTypes(context,deployment);
		List<IPLMDictionaryEntityItf> retour = new ArrayList<IPLMDictionaryEntityItf>();
		for(PLMDictionaryExtensionType ext : exts) {
			retour.add(new IPLMDictionaryExtensionInitFromMetadata(ext));
		}
		return retour;
	}

	@Override
	public IPLMDictionaryVault getVault(Context context) throws MatrixException {
		return null;
	}

	@Override
	public List<IPLMDictionaryClassItf> getTypes(Context context) throws MatrixException {
		// The single-argument form asks for scopes with derivation turned on.
		return this.getTypes(context, true);
	}

	@Override
	public List<IPLMDictionaryClassItf> getTypes(Context context, boolean derivation) throws MatrixException {
		List<IPLMDictionaryClassItf> retour = new ArrayList<IPLMDictionaryClassItf>();
		List<PLMDictionaryType> scopes = _VPLMExtension.getScopes(derivation);
		for(PLMDictionaryType scope : scopes) {
			retour.add(new IPLMDictionaryClassInitFromMetadata(scope));
		}
		return retour;
	}

	/**
	 * Collects scope names with derivation off; getTypesAndInstancesNames returns exactly this
	 * list.
	 */
	private List<String> getTypesNames(Context context) {
		List<String> retour = new ArrayList<String>();
		List<PLMDictionaryType> scopes = _VPLMExtension.getScopes(false);
		for(PLMDictionaryType scope : scopes) {
			retour.add(scope.getName());
		}
		return retour;
	}

	@Override
	public List<IPLMDictionaryRelationClassItf> getInstances(Context context) throws MatrixException {
		// An extension has no relation-class instances: both overloads return a new empty list,
		// and the deploymentPackage flag is ignored.
		return new ArrayList<IPLMDictionaryRelationClassItf>();
	}

	@Override
	public List<IPLMDictionaryRelationClassItf> getInstances(Context context, boolean deploymentPackage) throws MatrixException {
		return this.getInstances(context);
	}

	@Override
	public List<IPLMDictionaryEntityItf> getTypesAndInstances(Context context) throws MatrixException {
		// Because getInstances is always empty, this list holds only the scopes from getTypes with
		// derivation on.
		final List<IPLMDictionaryEntityItf> retour = new ArrayList<IPLMDictionaryEntityItf>();
		retour.addAll(this.getTypes(context));
		retour.addAll(this.getInstances(context));
		return retour;
	}

	@Override
	public List<String> getTypesAndInstancesNames(Context context) throws MatrixException {
		return this.getTypesNames(context);
	}

	public List<IPLMDictionaryAttributeItf> getAttributesWithoutBasic(Context context) throws MatrixException {
		return  this.getAttributes(context, false);
	}

	@Override
	public List<IPLMDictionaryVolatileItf> getVolatiles(Context context, boolean deployment) throws MatrixException {
		ArrayList<IPLMDictionaryVolatileItf> plmdvs = new ArrayList<IPLMDictionaryVolatileItf>();
		List<PLMDictionaryVolatile> allVolatiles = _VPLMExtension.getVolatiles(deployment);
		for(PLMDictionaryVolatile plmdv : allVolatiles) {
			plmdvs.add(new IPLMDictionaryVolatileInitFromMetadata(plmdv));
		}
		return plmdvs;
	}

	@Override
	public IPLMDictionaryVolatileItf getVolatile(Context ctx, String name) throws MatrixException {
		// The looked-up volatile is cast and wrapped in a new adapter on every call.
		PLMDictionaryVolatile plmdv = (PLMDictionaryVolatile) _VPLMExtension.getVolatile(name);
		IPLMDictionaryVolatileInitFromMetadata retour = new IPLMDictionaryVolatileInitFromMetadata(plmdv);
		return retour;
	}

	@Override
	public String getName() {
		return _VPLMExtension.getName();
	}

	@Override
	public String getCreateDateAttributeName() {
		return null; 
	}

	@Override
	public String getMaturityAttributeName() {
		return null;
	}

	@Override
	public String getModificationAttributeName() {
		return null;
	}

	@Override
	public String getOrganizationAttributeName() {
		return null;
	}

	@Override
	public String getOwnerAttributeName() {
		return null;
	}

	@Override
	public List<IPLMDictionaryPolicy> getPolicies(Context ctx) throws MatrixException {
		return null;
	}

	@Override
	public String getProjectAttributeName() {
		return null;
	}

	@Override
	public String getReservedAttributeName() {
		return null;
	}

	@Override
	public String getReservedByAttributeName() {
		return null;
	}

	@Override
	public String getRevisionAttributeName() {
		return null;
	}

	@Override
	public String getCestampAttributeName() {
		return null;
	}

	@Override
	public boolean isIPLMDictionaryClass() {
		return false;
	}

	@Override
	public boolean isIPLMDictionaryInterface() {
		return true;
	}

	@Override
	public boolean isIPLMDictionaryRelationClass() {
		return false;
	}

	@Override
	public boolean isSpecializable(Context ctx) throws MatrixException {
		return _VPLMExtension.isSpecializable();
	}

	@Override
	public boolean isSpecializableOrExtensible(Context ctx) throws MatrixException {
		return _VPLMExtension.isSpecializable();
	}

	@Override
	public boolean isKindOf(Context ctx, String name) throws MatrixException {
		boolean retour = false;
		if(this.getName().equals(name)) {
			return true;
		} else {
			IPLMDictionaryEntityItf parent = this.getParent(ctx);
			if(parent!=null) {
				retour=parent.isKindOf(ctx,name);
			}

		}
		return retour;
	}

	@Override
	public boolean supportsCustomEvent(Context ctx, String uri) throws MatrixException {
		return false;
	}

	@Override
	public String getPackageName(Context ctx) throws MatrixException {
		return _VPLMExtension.getPackageName();
	}

	@Override
	public List<IPLMDictionaryInterfaceItf> getSubInterfaces(Context context, boolean deploy) {
		List<IPLMDictionaryInterfaceItf> retour = new ArrayList<IPLMDictionaryInterfaceItf>();
		List<PLMDictionaryExtensionType> subs =_VPLMExtension.getSubExtensionTypes(deploy);		
		for(PLMDictionaryExtensionType sub : subs) {
			retour.add(new IPLMDictionaryExtensionInitFromMetadata(sub));
		}
		return retour;
	}

	@Override
	public boolean isCusto(Context context) throws MatrixException {
		return _VPLMExtension.isCustoType(context);
	}

	@Override
	public boolean fromFileDico() {
		return true;
	}

	@Override
	public boolean isOOTBInterface(Context ct) throws MatrixException {
		boolean retour = false;
		String packageName = this.getPackageName(ct);
		PLMDictionaryModeler pk=new IPLMDictionaryWrapper().getModeler(ct, packageName);
		if(pk!=null) {
			IPLMDictionaryPackageInitFromMetadata metadata = new IPLMDictionaryPackageInitFromMetadata(pk);
			if(metadata.getPackageType(ct)==IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Top) {
				retour = true;
			}
		}
		return retour;
	}

	@Override
	public boolean isSpecializationInterface(Context ct) throws MatrixException {
		boolean retour = false;
		String packageName = this.getPackageName(ct);
		PLMDictionaryModeler pk =new IPLMDictionaryWrapper().getModeler(ct, packageName);
		if(pk!=null) {
			IPLMDictionaryPackageInitFromMetadata metadata = new IPLMDictionaryPackageInitFromMetadata(pk);

			if(metadata.getPackageType(ct)==IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization) {
				IPLMDictionaryInterfaceItf myParent = (IPLMDictionaryInterfaceItf) this.getParent(ct);
				while(myParent!=null){
					if(myParent.isOOTB(ct)) {
						return true;
					} else {
						myParent = (IPLMDictionaryInterfaceItf) myParent.getParent(ct);
					}
				}
			}
		}
		return retour;
	}

	@Override
	public boolean isCustomerInterface(Context ct) throws MatrixException {
		boolean retour = false;
		String packageName = this.getPackageName(ct);
		PLMDictionaryModeler pk = new IPLMDictionaryWrapper().getModeler(ct, packageName);
		if(pk!=null) {
			IPLMDictionaryPackageInitFromMetadata metadata = new IPLMDictionaryPackageInitFromMetadata(pk);

			if(metadata.getPackageType(ct) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Specialization) {
				retour = true;
				IPLMDictionaryInterfaceItf myParent = (IPLMDictionaryInterfaceItf)this.getParent(ct);
				while(myParent!=null){
					if(myParent.isOOTBInterface(ct)) {
						return false;
					} else {
						myParent = (IPLMDictionaryInterfaceItf)myParent.getParent(ct);
					}
				}
			}
		}
		return retour;
	}

	@Override
	public boolean isDeploymentInterface(Context ct) throws MatrixException {
		boolean retour = false;
		String packageName = this.getPackageName(ct);
		PLMDictionaryModeler pk = new IPLMDictionaryWrapper().getModeler(ct, packageName);
		if(pk!=null) {
			IPLMDictionaryPackageInitFromMetadata metadata = new IPLMDictionaryPackageInitFromMetadata(pk);

			if(metadata.getPackageType(ct) == IPLMDictionaryAccessUtil.IPLMDictionaryPackageType.Deployment) {
				retour = true;
			}
		}
		return retour;
	}

	@Override
	public boolean isOOTB(Context iContext) throws MatrixException {
		return this.isOOTBInterface(iContext);
	}

	@Override
	public boolean isSpecialization(Context iContext) throws MatrixException {
		return this.isSpecializationInterface(iContext);
	}

	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean directOnly) {
		return null;
	}

	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean directOnly, boolean deploymentOption,
			boolean recursive) {
		return null;
	}

	@Override
	public List<IPLMDictionaryInterfaceItf> getExtendingInterfaces(Context context, boolean directOnly, boolean deploymentOption,
			boolean recursive, int depth) {
		return null;
	}

	@Override
	public boolean isV2Type(Context ct) throws MatrixException {
		return !(_VPLMExtension.getModelerImpl().isCustoModeler(ct)); //return true if it is not Custo Package.//
	}

	@Override
	public boolean isAutomaticDeploymentInterface(Context context) throws MatrixException {
		return _VPLMExtension.isAutomaticDeploymentInterface(context);
	}

	@Override
	public boolean isLowObjectCount(Context ctx,boolean deployment) throws MatrixException
	{
		throw new MatrixException("<ERROR>: islowobjectCount function is only implemented for a Type.");
	}

	@Override
	public String getPublicResourceURI(Context context) throws MatrixException
	{
		throw new MatrixException("<ERROR>: getPublicResourceURI function is only implemented for a Type.");
	}

	@Override
	public boolean isMayBeAggregated(Context context, boolean deployment) throws MatrixException {
		return _VPLMExtension.isMayBeAggregated(context, deployment);
	}

	@Override
	public boolean isAggregated(Context context, boolean deployment) throws MatrixException {
		return _VPLMExtension.isAggregated(context, deployment);
	}

}
