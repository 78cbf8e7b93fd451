package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreEntityItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreInterfaceItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCorePolicyItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreVaultItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryVault;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateEvent;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateListener;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdater;
import com.matrixone.jsystem.util.Sys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class defines a implementation of an entity of IPLMDictionary, extending 
 * <b>IPLMDictionaryCoreObjectImpl</b> and implementing <b>IPLMDictionaryCoreEntityItf</b> , it delegates object's 
 * interface requests to the <b>IPLMDictionaryEntityItf</b> wrapped class
 * 
 */
public class IPLMDictionaryCoreEntityImpl extends IPLMDictionaryCoreObjectImpl implements IPLMDictionaryCoreEntityItf, PLMDictionaryTenantUpdateListener {

	/**
	 * Typed reference to the same object passed to super, used for entity-only calls.
	 */
	private IPLMDictionaryEntityItf entity_;
	
	// Cached attribute lists, reset on tenant update
	private List<IPLMDictionaryCoreAttributeItf> _attrListLoc = Collections.synchronizedList(new ArrayList<IPLMDictionaryCoreAttributeItf>());
	/**
	 * Each list is also the lock used both for filling it and for iterating it in getAttribute.
	 * These fields are cleared and refilled, never reassigned, so the lock and the data stay the
	 * same object.
	 */
	private List<IPLMDictionaryCoreAttributeItf> _attrListFull = Collections.synchronizedList(new ArrayList<IPLMDictionaryCoreAttributeItf>());
	/**
	 * Volatile so that a thread reading true also sees the entries added before the flag was set.
	 * The flag is set only after addAll completes.
	 */
	private volatile boolean _attrListLocComputed = false;
	private volatile boolean _attrListFullComputed = false;
	
	
	/**
	 * Class constructor
	 * @param entity :
	 */
	public IPLMDictionaryCoreEntityImpl(IPLMDictionaryEntityItf entity) {
		super(entity);
		this.entity_ = entity;
		
		// The wrapper listens for tenant updates only when this environment variable is set,
		// whatever its value. Without it, the attribute caches are filled once and never reset for
		// the life of the wrapper.
		if (Sys.getEnv("IPLMDictionaryCoreEntityRefresh") != null)
			PLMDictionaryTenantUpdater.addTenantUpdateWeakListener(this);
	}
	
	/**
	 * Gests the attribute of the entity
	 * @param context : current context
	 * @param attributeName : qualified or unqualified attribute name (ex: TrType or DELTrInf.TrType)
	 * @return the requested attribute, null if not found 
	 * @throws MatrixException
	 */
	public IPLMDictionaryCoreAttributeItf getAttribute(Context context, String attributeName)
			throws MatrixException {
		// This fills the full cache before locking. The copy it returns is not used.
		getAttributes(context, true); // Makes sure that the full list is initialized
		// Iterating a synchronized list needs its own lock held. Holding it also stops a
		// concurrent refill from clearing the list mid-scan.
		synchronized (_attrListFull) {		
			IPLMDictionaryCoreAttributeItf res = null;

			// For example, entity "DELTrInf" with "TrType" gives "DELTrInf.TrType". A suffix match
			// equal to this ends the scan.
			String fullName = entity_.getName() + "." + attributeName;
			
			
			String endswid = "";
			String endswith = "." + attributeName;
			// A name containing a dot is taken as already qualified, so an exact full-name match
			// stops the scan. Without a dot, an exact match is kept, but a later suffix match can
			// still replace it.
			boolean legal = attributeName.contains(".");
			
			// A later match overwrites an earlier one unless the loop breaks. For "TrType" with
			// ["A.TrType", "B.TrType"], entity A gets "A.TrType" and stops there, while any other
			// entity gets "B.TrType", the last in list order.
			for (IPLMDictionaryCoreAttributeItf elt : _attrListFull) {
				String full = elt.getFullName(context);
				
				if (full.equals(attributeName)) {
					res = elt;
					if (legal == true) {
						break;
					}
				} else if (full.endsWith(endswith)) {
					res = elt;
					// Break only if fullname found
					if (full.equals(fullName)) {
						break;
					}
				}
			}

			// The result is null when nothing matches. Otherwise it is the cached wrapper, so
			// repeated lookups return the same object until the cache is refilled.
			return res;
		}
	}
	
	/**
	 * Returns the name of the creation stamp attribute for the entity.
	 * @return The name of the creation stamp attribute for the entity.
	 */
	public String getCestampAttributeName() {
		return entity_.getCestampAttributeName();
	}

	/** 
	 * Returns the name of the creation date attribute for the entity.
	 * @return The name of the creation date attribute for the entity.
	 */
	public String getCreateDateAttributeName() {
		return entity_.getCreateDateAttributeName();
	}

	/**
	 * Returns  the name of the maturity attribute of the business object.
	 * 
	 * @return The name of the maturity attribute for the entity.
	 */
	public String getMaturityAttributeName() {
		return entity_.getMaturityAttributeName();
	}
	/**
	 * Gets the name of the Modification attribute of an entity.
	 * @return The name of the Modification attribute of the entity.
	 */
	public String getModificationAttributeName() {
		return entity_.getModificationAttributeName();
	}

	/**
	 * Gets the name of the organization attribute of an entity
	 * @return  the name of the organization attribute of the entity
	 */
	public String getOrganizationAttributeName() {
		return entity_.getOrganizationAttributeName();
	}

	/**
	 * Returns the name of the owner attribute of the entity.
	 * 
	 * @return The name of the owner attribute for the entity.
	 */
	public String getOwnerAttributeName() {
		return entity_.getOwnerAttributeName();
	}
	 
	/**
	 * Gets the policies of the entity_.
	 * 
	 * @param context : current context
	 * @return The set of defined policies for the entity_.
	 * @throws MatrixException - 
	 */
	public List<IPLMDictionaryCorePolicyItf> getPolicies(Context context)
			throws MatrixException {
		return IPLMDictionaryHelper.wrap(IPLMDictionaryCorePolicyItf.class, IPLMDictionaryCorePolicyImpl.class, entity_.getPolicies(context));
	}

	/**
	 * Returns the name of the project attribute of the entity.
	 * 
	 * @return The name of the project attribute of the entity.
	 */
	public String getProjectAttributeName() {
		return entity_.getProjectAttributeName();
	}

	/**
	 * Gets the name of the Reserved attribute of an entity.
	 * @return The name of the Reserved attribute of the entity.
	 */
	public String getReservedAttributeName() {
		return entity_.getReservedAttributeName();
	}

	/**
	 * Returns the name of the reservedby attribute of the entity.
	 * 
	 * @return The name of the reservedby attribute of the entity.
	 */
	public String getReservedByAttributeName() {
		return entity_.getReservedByAttributeName();
	}

	/**
	 * Gets the name of the Revision attribute of an entity.
	 * @return The name of the Revision attribute of the entity.
	 */
	public String getRevisionAttributeName() {
		return entity_.getRevisionAttributeName();
	}
	
	/**
	 * Returns the subtype of the entity
	 * @param context :current context
	 * @param recursive : if true include recursively sub sub type.
	 * @return The subtypes of the entity
	 * @throws MatrixException
	 */
	public List<IPLMDictionaryCoreEntityItf> getSubTypes(Context context,
			boolean recursive) throws MatrixException {
		List<IPLMDictionaryCoreEntityItf> ret = new ArrayList<IPLMDictionaryCoreEntityItf>();
		for (IPLMDictionaryEntityItf elt : entity_.getSubTypes(context, recursive)) {
			// Subtypes are wrapped as plain entity wrappers even when they are classes or
			// interfaces. Each new wrapper also registers for tenant updates when the environment
			// variable is set.
			ret.add(new IPLMDictionaryCoreEntityImpl(elt));
		}
		return ret;
	}
	
	/**
	 * Gets the vault of an entity.
	 * @param context : current context
	 * @return The vault of the entity, or null if no vault is found for this entity.
	 * @throws MatrixException 
	 */
	public IPLMDictionaryCoreVaultItf getVault(Context context)
			throws MatrixException {
		IPLMDictionaryVault vault = entity_.getVault(context);
		return vault != null ? new IPLMDictionaryCoreVaultImpl(vault) : null;
	}

	/**
	 * Returns a named volatile of the entity.
	 * @param context : current context
	 * @param volatileName The specific volatile name to get.
	 * @return The requested volatile, or null if not found. 
	 * @throws MatrixException 
	 */
	public IPLMDictionaryCoreVolatileItf getVolatile(Context context,
			String volatileName) throws MatrixException {
		IPLMDictionaryVolatileItf vol = entity_.getVolatile(context, volatileName);
		return vol != null ? new IPLMDictionaryCoreVolatileImpl(vol) : null;
	}

	/**
	 * @return true if the related element is a class
	 */
	public boolean isIPLMDictionaryClass() {
		return entity_.isIPLMDictionaryClass();
	}

	/**
	 * @return true if the related element is an interface
	 */
	public boolean isIPLMDictionaryInterface() {
		return entity_.isIPLMDictionaryInterface();
	}

	/**
	 * @return true if the related element is a relation
	 */
	public boolean isIPLMDictionaryRelationClass() {
		return entity_.isIPLMDictionaryRelationClass();
	}

	/**
	 * Returns the parent of the entity.
	 * @param context : current context
	 * @return The parent of the entity.
	 * @throws MatrixException
	 */
	public IPLMDictionaryCoreEntityItf getParent(Context context)
			throws MatrixException {
		IPLMDictionaryEntityItf parent = entity_.getParent(context);
		// The parent is wrapped as a plain entity wrapper. It is null when the wrapped entity has
		// no parent.
		return parent != null ? new IPLMDictionaryCoreEntityImpl(parent) : null;
	}

	/**
	 * Tests if the entity is abstract or concrete. A concrete entity can be instantiated while an abstract one can't.
	 * @param context : current context
	 * @return true if the entity is abstract, false otherwise.
	 * @throws MatrixException
	 */
	public boolean isAbstract(Context context) throws MatrixException {
		return entity_.isAbstract(context);
	}

	/**
	 * Gets the attributes of the entity. If full is false, only returns attributes defined in the entity. Otherwise, also returns the inherited attributes.
	 * @param context : current context
	 * @param full true to get all inherited attributes.
	 * @return the set of attributes defined or inherited for the entity.
	 * @throws MatrixException
	 */
	public List<IPLMDictionaryCoreAttributeItf> getAttributes(Context context,
			boolean full) throws MatrixException {
		// Double-checked filling: the flag is read without the lock, then read again under it, so
		// only one thread fills the list. Callers get a copy and cannot change the cache.
		if (full) {
			if (! _attrListFullComputed) {
				synchronized (_attrListFull) {
					if (! _attrListFullComputed) {
						// After a tenant update the list still holds the old wrappers, so it must
						// be emptied before refilling.
						_attrListFull.clear();
						// If this throws, the list is left empty and the flag stays false, so the
						// next call tries again.
						_attrListFull.addAll(getAttrList(context, full));
						_attrListFullComputed = true;
					}
				}
			}
			return new ArrayList<IPLMDictionaryCoreAttributeItf>(_attrListFull);
		} else {
			if (! _attrListLocComputed) {
				synchronized (_attrListLoc) {
					if (! _attrListLocComputed) {
						_attrListLoc.clear();
						_attrListLoc.addAll(getAttrList(context, full));
						_attrListLocComputed = true;
					}
				}
			}
			return new ArrayList<IPLMDictionaryCoreAttributeItf>(_attrListLoc);
		}
	}

	/**
	 * Wraps the attributes of the entity without caching.
	 * @param context : current context
	 * @param full true to get all inherited attributes.
	 * @return the set of attributes defined or inherited for the entity.
	 * @throws MatrixException
	 */
	private  List<IPLMDictionaryCoreAttributeItf> getAttrList(Context context,
			boolean full) throws MatrixException {
		// This builds new wrappers on every call. Only getAttributes caches the result.
		List<IPLMDictionaryCoreAttributeItf> ret = new ArrayList<IPLMDictionaryCoreAttributeItf>();
		for (IPLMDictionaryAttributeItf elt : entity_.getAttributes(context, full)) {
			ret.add(new IPLMDictionaryCoreAttributeImpl(elt));
		}
		return ret;
	}

	/**
	 * Tells whether the entity_ supports a specific custom event.
	 * @param context : current context
	 * @param eventName The name of the event. ex: B2D_myCustomEvent.
	 * @return true if the entity_ supports this event.
	 * @throws MatrixException
	 */
	public boolean supportsCustomEvent(Context context, String eventName)
			throws MatrixException {
		return entity_.supportsCustomEvent(context, eventName);
	}

	/**
	 * Tests if the entity is derived from the specified matrix type.
	 * @param context : current context
	 * @param typeName The name of the base matrix type to be checked.
	 * @return true if the entity is derived from the specified matrix type.
	 * @throws MatrixException if matrix errors occur or if a wrong parameter value is passed (e.g. unknown class)
	 */
	public boolean isKindOf(Context context, String typeName)
			throws MatrixException {
		return entity_.isKindOf(context, typeName);
	}
	
	/**
	 * Tests if a type guarded by an operation.
	 * @param context : current context
	 * @param operationName The name of the operation.
	 * @return true if the parameter operationName is defined and if the type or one of its parents is guarded by that operation.
	 * @throws MatrixException if matrix errors occur or if a wrong parameter value is passed
	 */
	public boolean supportsOperation(Context context, String operationName)
			throws MatrixException {
		boolean res = false;
		IPLMDictionaryAccessUtil.IPLMDictionaryOperation op = IPLMDictionaryAccessUtil.IPLMDictionaryOperation.fromString(operationName);
		// This one entity and operation pair returns true before the operation name is checked as
		// known. compareTo == 0 here is an exact, case-sensitive comparison.
		if (operationName.compareTo("IterationAvailability") == 0 && entity_.getName().compareTo("DELLmiDocRepReference") == 0)  // Access rights on 'IterationAvailability' operation
			return true;
		else if (op.toInt() != IPLMDictionaryAccessUtil.IPLMDictionaryOperation.UNDEFINED.toInt()) {
			IPLMDictionaryEntityItf currentEntity = entity_;
			// The walk goes up the parent chain. The first level whose property is exactly "TRUE"
			// or "Yes" grants the operation. Any other value, such as "true", does not stop the
			// walk. The result is false once getParent returns null.
			while (currentEntity != null) {
				String operationValue = currentEntity.getPropertyValue(context, operationName);
				if (operationValue != null && (operationValue.equals("TRUE") || operationValue.equals("Yes")))
					return true;
				currentEntity = currentEntity.getParent(context);
			}
		}
		return res;		
	}

	/**
	 * Gets the interfaces extended by the type.
	 * @param context : current context
	 * @param recursive TRUE to get all extended interfaces for the entity. FALSE to get only interfaces directly extended by the entity.
	 * @return The interfaces extended by the entity.
	 * @throws MatrixException
	 */
	public List<IPLMDictionaryCoreInterfaceItf> getExtendingInterfaces(
			Context context, boolean recursive) throws MatrixException {
		List<IPLMDictionaryCoreInterfaceItf> ret = new ArrayList<IPLMDictionaryCoreInterfaceItf>();
		for (IPLMDictionaryInterfaceItf elt : entity_.getExtendingInterfaces(context, recursive)) {
			ret.add(new IPLMDictionaryCoreInterfaceImpl(elt));
		}
		return ret;
	}

	/**
	 * To know if a type is a v2 type or not.
	 */
	public boolean isV2Type(Context context) throws MatrixException {
		// Base default. The class and interface wrappers override this.
		return false;
	}

	/**
	 * Only the flags are reset here. The old entries stay until the next getAttributes call clears
	 * and refills the list, and getAttribute calls it first.
	 */
	@Override
	public void tenantUpdateDone(PLMDictionaryTenantUpdateEvent eventContent) {
		_attrListLocComputed  = false;
		_attrListFullComputed = false;
	}	
}
