/*
 * Gives a public view of a dictionary interface by extending the entity wrapper, so all entity
 * queries still work, and by keeping a second reference typed as the interface for interface-only
 * queries. Types and instances linked to the interface are wrapped in public class and
 * relation-class wrappers without any exposition filtering, and the interface-kind checks pass
 * straight through.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPublicInterfaceImpl extends IPLMDictionaryPublicEntityImpl implements IPLMDictionaryPublicInterfaceItf {

	/**
	 * Holds the same object as the superclass's entity reference, typed as an interface so
	 * interface-only methods are reachable without casts; both come from the single constructor
	 * argument.
	 */
	private IPLMDictionaryInterfaceItf _dicoInterface = null;

	public IPLMDictionaryPublicInterfaceImpl(IPLMDictionaryInterfaceItf entity) {
		super(entity);
		this._dicoInterface = entity;
	}

	/**
	 * Always false; the wrapped interface is not consulted.
	 */
	public boolean isExtensible(Context context) throws MatrixException {
		return false;
	}

	/**
	 * Unlike getChildren in the entity wrapper, every type is wrapped with no customer-exposition
	 * filter.
	 */
	public List<IPLMDictionaryPublicClassItf> getTypes(Context context) throws MatrixException {
		List<IPLMDictionaryPublicClassItf> returnedChildren = new ArrayList<>();
		for (IPLMDictionaryClassItf child : this._dicoInterface.getTypes(context)) {
			returnedChildren.add(new IPLMDictionaryPublicClassImpl(child));
		}
		return returnedChildren;
	}

	@Override
	public List<IPLMDictionaryPublicClassItf> getTypes(Context context, boolean retrieveGrandChildren) throws MatrixException {
		List<IPLMDictionaryPublicClassItf> returnedChildren = new ArrayList<>();
		for (IPLMDictionaryClassItf child : this._dicoInterface.getTypes(context, retrieveGrandChildren)) {
			returnedChildren.add(new IPLMDictionaryPublicClassImpl(child));
		}
		return returnedChildren;
	}

	/**
	 * Each instance is wrapped as a public relation class with no filtering.
	 */
	public List<IPLMDictionaryPublicRelationClassItf> getInstances(Context context) throws MatrixException {
		List<IPLMDictionaryPublicRelationClassItf> returnedChildren = new ArrayList<>();
		for (IPLMDictionaryRelationClassItf child : this._dicoInterface.getInstances(context)) {
			returnedChildren.add(new IPLMDictionaryPublicRelationClassImpl(child));
		}
		return returnedChildren;
	}

	@Override
	public List<IPLMDictionaryPublicRelationClassItf> getInstances(Context context, boolean retrieveGrandChildren) throws MatrixException {
		List<IPLMDictionaryPublicRelationClassItf> returnedChildren = new ArrayList<>();
		for (IPLMDictionaryRelationClassItf child : this._dicoInterface.getInstances(context, retrieveGrandChildren)) {
			returnedChildren.add(new IPLMDictionaryPublicRelationClassImpl(child));
		}
		return returnedChildren;
	}

	/**
	 * The interface-kind checks below are answered by the wrapped interface alone.
	 */
	@Override
	public boolean isOOTBInterface(Context context) throws MatrixException {
		return this._dicoInterface.isOOTBInterface(context);
	}

	public boolean isSpecializationInterface(Context context) throws MatrixException {
		return this._dicoInterface.isSpecializationInterface(context);
	}

	@Override
	public boolean isCustomerInterface(Context context) throws MatrixException {
		return this._dicoInterface.isCustomerInterface(context);
	}

	@Override
	public boolean isDeploymentInterface(Context context) throws MatrixException {
		return this._dicoInterface.isDeploymentInterface(context);
	}

	@Override
	public boolean isAutomaticDeploymentInterface(Context context) throws MatrixException {
		return this._dicoInterface.isAutomaticDeploymentInterface(context);
	}
}
