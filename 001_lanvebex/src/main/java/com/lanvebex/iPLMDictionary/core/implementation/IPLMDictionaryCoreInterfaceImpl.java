package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class defines a implementation of a interface of IPLMDictionary, extending 
 * <b>IPLMDictionaryCoreEntityImpl</b> and implementing <b>IPLMDictionaryCoreInterfaceItf</b> , it delegates object's 
 * interface requests to the <b>IPLMDictionaryInterfaceItf</b> wrapped class
 * 
 */
public class IPLMDictionaryCoreInterfaceImpl extends IPLMDictionaryCoreEntityImpl implements IPLMDictionaryCoreInterfaceItf {

	/**
	 * Typed reference to the same object passed to super, kept for interface-only calls.
	 */
	private IPLMDictionaryInterfaceItf _interface;
	
	/**
	 * Class constructor
	 * @param interfaceItf : interface to wrap
	 */
	public IPLMDictionaryCoreInterfaceImpl(IPLMDictionaryInterfaceItf interfaceItf) {
		// The superclass constructor may register this wrapper for tenant updates, and each
		// interface wrapper keeps its own attribute cache.
		super(interfaceItf);
		_interface = interfaceItf;
	}

	/**
	 * Gets the subinterfaces of an interface.
	 * @param context : current context
	 * @param recursive <ul>
	 * <li> TRUE : all subinterfaces in any sub-level of this interface. </li>
	 * <li> FALSE : the direct subinterfaces only. </li> </ul>
	 * @return The direct subinterfaces of an interface if the recursive option is set to FALSE; all subinterfaces in any sub-level otherwise.
	 * @throws MatrixException
	 */
	public List<IPLMDictionaryCoreInterfaceItf> getSubInterfaces(Context context,
			boolean recursive) throws MatrixException {
		List<IPLMDictionaryCoreInterfaceItf> ret = new ArrayList<IPLMDictionaryCoreInterfaceItf>();
		for (IPLMDictionaryInterfaceItf elt : _interface.getSubInterfaces(context, recursive)) {
			// Results are interface wrappers, so interface-only calls work on them. The recursive
			// flag is passed through unchanged.
			ret.add(new IPLMDictionaryCoreInterfaceImpl(elt));
		}
		return ret;
	}

	/**
	 * 
	 * @return true is the interface is a basic dictionary OOTB interface.
	 * @throws MatrixException
	 */
	public boolean isOOTBInterface(Context context) throws MatrixException {
		return _interface.isOOTBInterface(context);
	}
	
	/**
	 * 
	 * @return true is the interface is a specialization interface.
	 * @throws MatrixException
	 */
	public boolean isSpecializationInterface(Context context) throws MatrixException {
		return _interface.isSpecializationInterface(context);
	}
		
	/**
	 * 
	 * @return true is the interface is a deployment interface.
	 * @throws MatrixException
	 */
	public boolean isDeploymentInterface(Context context) throws MatrixException {
		return _interface.isDeploymentInterface( context);
	}

	/**
	 * 
	 * @return true is the interface is a customer interface.
	 * @throws MatrixException
	 */
	public boolean isCustomerInterface(Context context) throws MatrixException {
		return _interface.isCustomerInterface( context);
	}

	/**
	 * To know if an interface is a v2 type or not.
	 * 
	 */
	@Override
	public boolean isV2Type(Context context) throws MatrixException {
		// This replaces the entity default of false with the wrapped interface's answer.
		return _interface.isV2Type(context);
	}
}
