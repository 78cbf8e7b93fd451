/*
 * Fails a non-extensible class that has an extensible class anywhere above it in its parent chain.
 * Relations and interfaces always pass.
 */
package com.lanvebex.iPLMDictionaryUnification.checker.constraints;

import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryErrorListenerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Cette contrainte valide que la contrainte de personnalisabilité est bien
 * respectée.
 * 
 * Une classe non extensible ne peut pas dériver d'une classe extensible.
 * 
 */
public class IPLMDictionaryCustomerExtensibleConstraint implements IPLMDictionaryConstraintItf {

	private Context _context;

	/**
	 * Constructeur.
	 * 
	 * @param context
	 */
	public IPLMDictionaryCustomerExtensibleConstraint(Context context) {
		_context = context;
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryClassItf classObj) throws MatrixException {
		// Extensible classes pass at once; only non-extensible ones walk their ancestors.
		if (!classObj.isExtensible(_context)) {
			// The walk goes up one parent at a time until null, and the first extensible ancestor
			// ends it with one error; for C (No) under B (No) under A (Yes), C is reported against
			// A.
			IPLMDictionaryClassItf parent = (IPLMDictionaryClassItf) classObj.getParent(_context);
			while (parent != null) {
				if (parent.isExtensible(_context)) {
					errorListener.error("Constraint " + "'" + classObj.getName() + "'" + ".CustomerExtensible" + " == "
							+ "'" + parent.getName() + "'.CustomerExtensible failed " + "[No != Yes]");
					return false;
				}
				parent = (IPLMDictionaryClassItf) parent.getParent(_context);
			}
		}
		return true;
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryRelationClassItf relationObj) throws MatrixException {
		// Relations are not affected by this constraint.
		return true;
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryInterfaceItf interfaceObj) throws MatrixException {
		// Interfaces pas affectees par cette contrainte
		return true;
	}
}
