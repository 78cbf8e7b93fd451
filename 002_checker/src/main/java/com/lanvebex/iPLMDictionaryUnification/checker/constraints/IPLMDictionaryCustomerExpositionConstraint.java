/*
 * Checks that customer exposition values agree. Any entity whose exposition is not NONE must match
 * the exposition of its package, and an interface exposed as PROGRAMMER must also match each class
 * returned by its getTypes. Classes and relations get only the package check, while interfaces get
 * both. Failures go to the listener with the constraint name followed by the two names involved.
 */
package com.lanvebex.iPLMDictionaryUnification.checker.constraints;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition;
import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryErrorListenerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryCustomerExpositionConstraint implements IPLMDictionaryConstraintItf {
	private Context _context;
	/**
	 * Prefix of every error message from this constraint.
	 */
	private String _name;

	public IPLMDictionaryCustomerExpositionConstraint(Context context) {
		_context = context;
		_name = "Customer Exposition Constraint";
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryClassItf classObj) throws MatrixException {
		return isCoherentWithPackage(errorListener, pck, classObj);
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryRelationClassItf relationObj) throws MatrixException {
		return isCoherentWithPackage(errorListener, pck, relationObj);
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryInterfaceItf interfaceObj) throws MatrixException {
		// The package check and each type check all run even after a failure, so every mismatch is
		// reported.
		boolean noError = true;
		if (!isCoherentWithPackage(errorListener, pck, interfaceObj)) {
			noError = false;
		}
		List<IPLMDictionaryClassItf> types = interfaceObj.getTypes(_context);
		for (IPLMDictionaryClassItf classObj : types) {
			if (!isCoherentWithExtendedClass(errorListener, classObj, interfaceObj)) {
				noError = false;
			}
		}
		return noError;
	}

	private boolean isCoherentWithPackage(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryEntityItf entity) throws MatrixException {
		// Only the entity value decides whether the check applies: package PROGRAMMER with entity
		// NONE passes, while package NONE with entity PROGRAMMER fails.
		IPLMDictionaryCustomerExposition pckCE = pck.getCustomerExposition(_context);
		IPLMDictionaryCustomerExposition objCE = entity.getCustomerExposition(_context);
		if (objCE != IPLMDictionaryCustomerExposition.NONE && pckCE != objCE) {
			String pckName = pck.getName();
			String name = entity.getName();
			errorListener.error(_name + " failed " + pckName + " and " + name);
			return false;
		}
		return true;
	}

	private boolean isCoherentWithExtendedClass(IPLMDictionaryErrorListenerItf errorListener,
			IPLMDictionaryClassItf classObj, IPLMDictionaryInterfaceItf interfaceObj) throws MatrixException {
		IPLMDictionaryCustomerExposition classCE = classObj.getCustomerExposition(_context);
		IPLMDictionaryCustomerExposition interfaceCE = interfaceObj.getCustomerExposition(_context);
		// Only PROGRAMMER interfaces are checked; an interface with any other value passes for
		// every type.
		if (interfaceCE == IPLMDictionaryCustomerExposition.PROGRAMMER && classCE != interfaceCE) {
			errorListener.error(_name + " failed " + interfaceObj.getName() + " and " + classObj.getName());
			return false;
		}
		return true;
	}
}
