/*
 * Wraps an internal dictionary entity and exposes a filtered public view of it. Attributes are
 * returned only when their protection level is visible, and parents and children only when their
 * customer exposition is PROGRAMMER or PROGRAMMERONLY; each returned internal object is wrapped in
 * its public counterpart. Most other methods pass straight through to the wrapped entity. The
 * public hierarchy skips ancestors that are not programmer-exposed, so getAttributes and
 * getVolatiles fold those skipped ancestors' members into this entity, stopping at the same
 * ancestor that getParent reports. Display names come from the platform resource bundle and fall
 * back to the entity name when no translation exists.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicEntityItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPropertyItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryProtection;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.util.IPLMDicoUtils;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPublicEntityImpl implements IPLMDictionaryPublicEntityItf {

	/**
	 * Set once by the constructor and read by every method; a null entity makes each method fail
	 * with a NullPointerException on first use.
	 */
	private IPLMDictionaryEntityItf _entity = null;

	public IPLMDictionaryPublicEntityImpl(IPLMDictionaryEntityItf entity) {
		this._entity = entity;
	};

	/**
	 * Returns null both when the attribute does not exist and when its protection hides it, so
	 * callers cannot tell a hidden attribute from a missing one.
	 */
	public IPLMDictionaryPublicAttributeItf getAttribute(Context context, String attributeName) throws MatrixException {
		IPLMDictionaryAttributeItf attribute = this._entity.getAttribute(context, attributeName);
		if (attribute != null) {
			final IPLMDictionaryProtection prot = attribute.getProtection(context);
			// The same six-value visibility test is repeated in getAttributes, once for the
			// entity's own attributes and once for ancestors; changing one copy without the others
			// makes getAttribute and getAttributes disagree.
			boolean isVisible = (prot == IPLMDictionaryProtection.FREE
			        || prot == IPLMDictionaryProtection.USER
			        || prot == IPLMDictionaryProtection.EXTERNAL
			        || prot == IPLMDictionaryProtection.EXTERNALIN
			        || prot == IPLMDictionaryProtection.EXTERNALRO
			        || prot == IPLMDictionaryProtection.UNDEFINED);
			if (isVisible) {
				return new IPLMDictionaryPublicAttributeImpl(attribute);
			}
		}
		return null;
	}

	/**
	 *
	 * add inherited attribute
	 */
	@Override
	public List<IPLMDictionaryPublicAttributeItf> getAttributes(Context context, boolean getInheritedAttr) throws MatrixException {
		List<IPLMDictionaryPublicAttributeItf> returnedAttributes = new ArrayList<>();
		this._entity.isCusto(context);
		// The entity's own attributes, plus inherited ones when the flag is true, are filtered by
		// protection even when the entity itself is customized.
		for (IPLMDictionaryAttributeItf iPLMDicoAttribute : this._entity.getAttributes(context, getInheritedAttr)) {
			final IPLMDictionaryProtection prot = iPLMDicoAttribute.getProtection(context);
			boolean isVisible = (prot == IPLMDictionaryProtection.FREE
			        || prot == IPLMDictionaryProtection.USER
			        || prot == IPLMDictionaryProtection.EXTERNAL
			        || prot == IPLMDictionaryProtection.EXTERNALIN
			        || prot == IPLMDictionaryProtection.EXTERNALRO
			        || prot == IPLMDictionaryProtection.UNDEFINED);
			if (isVisible) {
				returnedAttributes.add(new IPLMDictionaryPublicAttributeImpl(iPLMDicoAttribute));
			}
		}

		// With the flag false, ancestors are walked up to the first programmer-exposed one.
		// Example: entity C, parent B not exposed, grandparent A exposed as PROGRAMMER. B's
		// visible attributes are added to C's, the loop stops at A, and A's attributes are left to
		// the public parent that getParent returns.
		if (!getInheritedAttr) {
			IPLMDictionaryEntityItf parent = this._entity.getParent(context);
			// A null parent is mapped to UNDEFINED only so parentExpo has a value; the null check
			// in the loop condition ends the walk anyway.
			IPLMDictionaryCustomerExposition parentExpo = (parent == null ? IPLMDictionaryCustomerExposition.UNDEFINED : parent.getCustomerExposition(context));
			while (parent != null && parentExpo != IPLMDictionaryCustomerExposition.PROGRAMMER && parentExpo != IPLMDictionaryCustomerExposition.PROGRAMMERONLY) {
				// Only ancestors get this bypass: every attribute of a customized ancestor is
				// added whatever its protection.
				boolean isParentClassCustomized = parent.isCusto(context);
				for (IPLMDictionaryAttributeItf iPLMDicoAttribute : parent.getAttributes(context, false)) {
					boolean isVisible = false;
					if (isParentClassCustomized) {
						/* in custo class all attributes are fully visible */
						isVisible = true;
					} else {
						/* otherwise only FREE/USER/EXTERNAL/EXTERNALIN/EXTERNALRO/UNDEFINED are visible */
						final IPLMDictionaryProtection prot = iPLMDicoAttribute.getProtection(context);
						isVisible = (prot == IPLMDictionaryProtection.FREE
				        || prot == IPLMDictionaryProtection.USER
				        || prot == IPLMDictionaryProtection.EXTERNAL
				        || prot == IPLMDictionaryProtection.EXTERNALIN
				        || prot == IPLMDictionaryProtection.EXTERNALRO
				        || prot == IPLMDictionaryProtection.UNDEFINED);
					}
					if (isVisible) {
						returnedAttributes.add(new IPLMDictionaryPublicAttributeImpl(iPLMDicoAttribute));
					}
				}
				// parent and parentExpo must advance together, or the loop condition would test
				// the exposition of the ancestor just processed.
				parent = parent.getParent(context);
				parentExpo = (parent == null ? IPLMDictionaryCustomerExposition.UNDEFINED : parent.getCustomerExposition(context));
			}
		}
		return returnedAttributes;
	}

	/**
	 * Subtypes from getSubTypes(context, true) that are not programmer-exposed are dropped
	 * entirely rather than replaced by their own subtypes.
	 */
	public List<IPLMDictionaryPublicEntityItf> getChildren(Context context) throws MatrixException {
		List<IPLMDictionaryPublicEntityItf> returnedChildren = new ArrayList<>();
		for (IPLMDictionaryEntityItf child : this._entity.getSubTypes(context, true)) {
			final IPLMDictionaryCustomerExposition customerExposition = child.getCustomerExposition(context);
			if (customerExposition == IPLMDictionaryCustomerExposition.PROGRAMMER
			        || customerExposition == IPLMDictionaryCustomerExposition.PROGRAMMERONLY) {
				returnedChildren.add(new IPLMDictionaryPublicEntityImpl(child));
			}
		}
		return returnedChildren;
	}

	@Override
	public int getCustomerExposition(Context context) throws MatrixException {
		// The exposition enum is converted with toInt, so callers see a number rather than the
		// enum.
		return this._entity.getCustomerExposition(context).toInt();
	}

	@Override
	public String getName() {
		return this._entity.getName();
	}

	@Override
	public IPLMDictionaryPublicEntityItf getParent(Context context) throws MatrixException {
		// Non-exposed ancestors are skipped. Example: for C with parent B (not exposed) and
		// grandparent A (PROGRAMMER), A is returned. The result is null when no ancestor is
		// exposed.
		IPLMDictionaryEntityItf parent = this._entity.getParent(context);
		while (parent != null) {
			IPLMDictionaryCustomerExposition parentExpo =  parent.getCustomerExposition(context);
			if (parentExpo == IPLMDictionaryCustomerExposition.PROGRAMMER
			        || parentExpo == IPLMDictionaryCustomerExposition.PROGRAMMERONLY) {
				return new IPLMDictionaryPublicEntityImpl(parent);
			}
			parent = parent.getParent(context);
		}
		return null;
	}

	public List<IPLMDictionaryPublicPropertyItf> getProperties(Context context) throws MatrixException {
		// The internal property list is converted by the helper into the public property type.
		return IPLMDictionaryHelper.wrap(IPLMDictionaryPublicPropertyItf.class,
				this._entity.getProperties(context));
	}

	@Override
	public String getPropertyValue(Context context, String propertyName) throws MatrixException {
		return this._entity.getPropertyValue(context, propertyName);
	}

	public String getPropertyValue(Context context, String propertyName, boolean searchInParents)
			throws MatrixException {
		return this.getPropertyValue(context, propertyName, searchInParents, null);
	}

	/**
	 * path is an output list: it is cleared first, then receives the package name and name of the
	 * entity the answer was read from.
	 */
	public String getPropertyValue(Context context, String propertyName, boolean searchInParents, List<String> path)
			throws MatrixException {
		if (path != null) {
			path.clear();
		}
		String propertyValue = this._entity.getPropertyValue(context, propertyName);
		// Parents are searched only when this entity's value is null or empty. Example: the own
		// value is "", and parent B holds "x", so "x" is returned and path becomes [B's package,
		// B's name].
		if (searchInParents && (propertyValue == null || propertyValue.isEmpty())) {
			// Unlike getParent, this walk visits every ancestor regardless of customer exposition.
			IPLMDictionaryEntityItf parent = this._entity.getParent(context);
			while (parent != null) {
				propertyValue = parent.getPropertyValue(context, propertyName);
				// If no ancestor has a non-empty value, the loop ends with the last ancestor's
				// null or empty value and path stays empty.
				if (propertyValue != null && !propertyValue.isEmpty()) {
					if (path != null) {
						path.add(parent.getPackageName(context));
						path.add(parent.getName());
					}
					return propertyValue;
				}
				parent = parent.getParent(context);
			}
		} else {
			if (path != null) {
				path.add(this._entity.getPackageName(context));
				path.add(this._entity.getName());
			}
		}
		return propertyValue;
	}

	/**
	 * Unlike getAttribute, no protection or exposition filter is applied to volatiles.
	 */
	public IPLMDictionaryPublicVolatileItf getVolatile(Context context, String volatileName) throws MatrixException {
		IPLMDictionaryVolatileItf volatileA  = this._entity.getVolatile(context, volatileName);
		return volatileA != null ? new IPLMDictionaryPublicVolatileImpl(volatileA) : null;
	}

	/**
	 *
	 * add inherited volatile
	 */
	public List<IPLMDictionaryPublicVolatileItf> getVolatiles(Context context, boolean getInheritedVolatiles) throws MatrixException {
		List<IPLMDictionaryPublicVolatileItf> returnedVolatiles = new ArrayList<>();
		for(IPLMDictionaryVolatileItf iPLMDicoVolatile : this._entity.getVolatiles(context, getInheritedVolatiles)){
			returnedVolatiles.add(new IPLMDictionaryPublicVolatileImpl(iPLMDicoVolatile));
		}
		// Mirrors the ancestor walk in getAttributes and stops at the same programmer-exposed
		// ancestor, but adds every volatile without protection or customization checks.
		if (!getInheritedVolatiles) {
			IPLMDictionaryEntityItf parent = this._entity.getParent(context);
			IPLMDictionaryCustomerExposition parentExpo = (parent == null ? IPLMDictionaryCustomerExposition.UNDEFINED : parent.getCustomerExposition(context));
			while (parent != null && parentExpo != IPLMDictionaryCustomerExposition.PROGRAMMER && parentExpo != IPLMDictionaryCustomerExposition.PROGRAMMERONLY) {
				for (IPLMDictionaryVolatileItf iPLMDicoVolatile : parent.getVolatiles(context, false)) {
					returnedVolatiles.add(new IPLMDictionaryPublicVolatileImpl(iPLMDicoVolatile));
				}
				parent = parent.getParent(context);
				parentExpo = (parent == null ? IPLMDictionaryCustomerExposition.UNDEFINED : parent.getCustomerExposition(context));
			}
		}
		return returnedVolatiles;
	}

	public boolean isAbstract(Context context) throws MatrixException {
		return this._entity.isAbstract(context);
	}

	@Override
	public boolean isIPLMDictionaryClass() {
		return this._entity.isIPLMDictionaryClass();
	}

	public boolean isIPLMDictionaryInterface() {
		return this._entity.isIPLMDictionaryInterface();
	}

	@Override
	public boolean isIPLMDictionaryRelationClass() {
		return this._entity.isIPLMDictionaryRelationClass();
	}

	public boolean isSpecializable(Context context) throws MatrixException {
		return this._entity.isSpecializable(context);
	}

	@Override
	public boolean isKindOf(Context context, String parentName) throws MatrixException {
		return this._entity.isKindOf(context, parentName);
	}

	public String getPackageName(Context context) throws MatrixException {
		return this._entity.getPackageName(context);
	}

	public String getNLSValue(Context context) throws MatrixException {
		// With useParamLang false, the empty lang is ignored and the language is taken from the
		// context.
		return this.getNLSValue(context, "", false);
	}

	public String getNLSValue(Context context, String lang, boolean useParamLang) throws MatrixException {
		String nlsValue = "";
		String entityNameParam  = this.getName();
		String versionAdmin = "";

		// The order of checks matters: a class is tested first, and a class that is a kind of
		// PLMInstance is translated as a relation rather than a type. If the entity is none of the
		// three kinds, versionAdmin stays empty and no branch below runs.
		if(this.isIPLMDictionaryClass()){
			if(this.isKindOf(context, "PLMInstance")){
				versionAdmin = "relation";
			}
			else{
				versionAdmin = "type";
			}
		}else if(this.isIPLMDictionaryInterface()){
			versionAdmin = "interface";
		}else if(this.isIPLMDictionaryRelationClass()){
			versionAdmin = "relation";
		}

		if(versionAdmin.equals("type")){
			if(useParamLang){
				// lang is used only when useParamLang is true; otherwise the context's language
				// applies.
				nlsValue = EnoviaResourceBundle.getTypeI18NString(context, entityNameParam, lang);
			}else{
				nlsValue = EnoviaResourceBundle.getTypeI18NString(context, entityNameParam, IPLMDicoUtils.getLanguageFromContext(context));
			}

			// need to put back the name if i18n missing
			if(nlsValue.contains("emxFramework.Type.")){
				nlsValue = entityNameParam;
			}
		}else if(versionAdmin.equals("interface")){
			if(useParamLang){
				nlsValue = EnoviaResourceBundle.getAdminI18NString(context, "Interface", entityNameParam, lang);
			}else{
				nlsValue = EnoviaResourceBundle.getAdminI18NString(context, "Interface", entityNameParam,  IPLMDicoUtils.getLanguageFromContext(context));
			}

			// need to put back the name if i18n missing
			if(nlsValue.contains("emxFramework.Interface.")){
				nlsValue = entityNameParam;
			}
		}else if(versionAdmin.equals("relation")){
			if(useParamLang){
				nlsValue = EnoviaResourceBundle.getAdminI18NString(context, "Relation", entityNameParam, lang);
			}else{
				nlsValue = EnoviaResourceBundle.getAdminI18NString(context, "Relation", entityNameParam, IPLMDicoUtils.getLanguageFromContext(context));
			}

			// need to put back the name if i18n missing
			if(nlsValue.contains("emxFramework.Relation.")){
				nlsValue = entityNameParam;
			}
		}

		// Returns "" when the entity matched no kind above.
		return nlsValue;

	}

	public boolean isCusto(Context context) throws MatrixException {
		return this._entity.isCusto(context);
	}

	@Override
	public boolean isOOTB(Context context) throws MatrixException {
		return this._entity.isOOTB(context);
	}

	public boolean isSpecialization(Context context) throws MatrixException {
		return this._entity.isSpecialization(context);
	}

	/**
	 * Each extending interface returned by the entity is wrapped without filtering; the overloads
	 * differ only in which search options are passed through unchanged.
	 */
	public List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context context, boolean forceDeepSearch) throws MatrixException {
		List<IPLMDictionaryPublicInterfaceItf> returnedExtendingInterfaces = new ArrayList<>();
		for(IPLMDictionaryInterfaceItf extendingInterface : this._entity.getExtendingInterfaces(context, forceDeepSearch)) {
			returnedExtendingInterfaces.add(new IPLMDictionaryPublicInterfaceImpl(extendingInterface));
		}
		return returnedExtendingInterfaces;
	}

	public List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context context, boolean forceDeepSearch, boolean includeSubTypes, boolean includeInterfaceExtensions) throws MatrixException {
		List<IPLMDictionaryPublicInterfaceItf> returnedExtendingInterfaces = new ArrayList<>();
		for(IPLMDictionaryInterfaceItf extendingInterface : this._entity.getExtendingInterfaces(context, forceDeepSearch, includeSubTypes, includeInterfaceExtensions)) {
			returnedExtendingInterfaces.add(new IPLMDictionaryPublicInterfaceImpl(extendingInterface));
		}
		return returnedExtendingInterfaces;
	}

	public List<IPLMDictionaryPublicInterfaceItf> getExtendingInterfaces(Context context, boolean forceDeepSearch, boolean includeSubTypes, boolean includeInterfaceExtensions, int levels) throws MatrixException {
		List<IPLMDictionaryPublicInterfaceItf> returnedExtendingInterfaces = new ArrayList<>();
		for(IPLMDictionaryInterfaceItf extendingInterface : this._entity.getExtendingInterfaces(context, forceDeepSearch, includeSubTypes, includeInterfaceExtensions, levels)) {
			returnedExtendingInterfaces.add(new IPLMDictionaryPublicInterfaceImpl(extendingInterface));
		}
		return returnedExtendingInterfaces;
	};

	public boolean isLowObjectCount(Context context, boolean useBackwardCompatibility) throws MatrixException {
		return this._entity.isLowObjectCount(context, useBackwardCompatibility);
	};

	public String getPublicResourceURI(Context context) throws MatrixException {
		return this._entity.getPublicResourceURI(context);
	};

	public boolean isMayBeAggregated(Context context, boolean includeInterfaceExtensions) throws MatrixException {
		return this._entity.isMayBeAggregated(context, includeInterfaceExtensions);
	};

	public boolean isAggregated(Context context, boolean forceDeepSearch) throws MatrixException {
		return this._entity.isAggregated(context, forceDeepSearch);
	};
}
