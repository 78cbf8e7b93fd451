/*
 * Adapts a public dictionary interface to the unification interface type. It inherits entity
 * behaviour from IPLMDictionaryEntityWrapper and forwards interface-specific queries through a
 * typed field that references the same object. The interface's types are rewrapped as class
 * wrappers, its instances as relation class wrappers, and the combined list as plain entity
 * wrappers. Name lists and boolean flags pass through unchanged.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicClassSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicEntitySerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicInterfaceSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicRelationClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryInterfaceSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryRelationClassSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryInterfaceWrapper extends IPLMDictionaryEntityWrapper implements IPLMDictionaryInterfaceSerializableItf {

	private IPLMDictionaryPublicInterfaceSerializableItf _interface;
	
	public IPLMDictionaryInterfaceWrapper(IPLMDictionaryPublicInterfaceSerializableItf publicInterface) {
		super(publicInterface);
		_interface = publicInterface;
	}

	@Override
	public List<IPLMDictionaryClassSerializableItf> getTypes(Context context) throws MatrixException {
		// A null list from the public interface yields a new empty list. Otherwise each type
		// becomes an IPLMDictionaryClassWrapper, which keeps class-specific methods available.
		List<IPLMDictionaryClassSerializableItf> types = new ArrayList<>();
		List<IPLMDictionaryPublicClassSerializableItf> publicTypes = _interface.getTypes(context);
		if (publicTypes == null) {
			return types;
		}
		
		for (IPLMDictionaryPublicClassSerializableItf publicType : publicTypes) {
			types.add(new IPLMDictionaryClassWrapper(publicType));
		}
		
		return types;
	}

	@Override
	public List<IPLMDictionaryRelationClassSerializableItf> getInstances(Context context) throws MatrixException {
		// Uses the same null handling as getTypes, with each entry wrapped as an
		// IPLMDictionaryRelationClassWrapper.
		List<IPLMDictionaryRelationClassSerializableItf> relationClasses = new ArrayList<>();
		List<IPLMDictionaryPublicRelationClassSerializableItf> publicRelationClasses = _interface.getInstances(context);
		if (publicRelationClasses == null) {
			return relationClasses;
		}
		
		for (IPLMDictionaryPublicRelationClassSerializableItf publicRelationClass : publicRelationClasses) {
			relationClasses.add(new IPLMDictionaryRelationClassWrapper(publicRelationClass));
		}
		
		return relationClasses;
	}

	@Override
	public List<IPLMDictionaryEntitySerializableItf> getTypesAndInstances(Context context) throws MatrixException {
		List<IPLMDictionaryEntitySerializableItf> entities = new ArrayList<>();
		// The double cast through a raw List lets the public list be iterated as entities. This
		// method has no null check, so it relies on the public interface returning a list, and any
		// element that is not an entity throws ClassCastException in the loop. Elements are
		// wrapped as plain entity wrappers, so class or relation class methods are not available
		// on them even when the source element is one.
		for (IPLMDictionaryPublicEntitySerializableItf publicEntity : (List<IPLMDictionaryPublicEntitySerializableItf>) (List) _interface.getTypesAndInstances(context)) {
			entities.add(new IPLMDictionaryEntityWrapper(publicEntity));
		}
		
		return entities;
	}

	@Override
	public List<String> getTypesAndInstancesNames(Context context) throws MatrixException {
		// The list is returned as the public interface gives it, with no new list built, unlike
		// the wrapping methods above.
		return _interface.getTypesAndInstancesNames(context);
	}

	@Override
	public boolean isCustomerInterface(Context context) throws MatrixException {
		return _interface.isCustomerInterface(context);
	}

	@Override
	public boolean isSpecializationInterface(Context context) throws MatrixException {
		return _interface.isSpecializationInterface(context);
	}
	
	@Override
	public String getUserDescription(Context context) throws MatrixException {
		return _interface.getDescriptionFromAdmin(context);
	}

}
