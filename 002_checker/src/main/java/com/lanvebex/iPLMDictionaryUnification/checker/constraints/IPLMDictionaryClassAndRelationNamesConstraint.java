/*
 * Fails a relation class whose name is also found as a class in the dictionary when the relation
 * has no OptionalRelationPrefix property, and reports it to the listener. Classes and interfaces
 * always pass.
 */
package com.lanvebex.iPLMDictionaryUnification.checker.constraints;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryErrorListenerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Cette contrainte valide que la contrainte de nommage de classes et relations
 * n'est pas violée.
 * 
 */
public class IPLMDictionaryClassAndRelationNamesConstraint implements IPLMDictionaryConstraintItf {

	private Context _context;

	public IPLMDictionaryClassAndRelationNamesConstraint(Context context) {
		_context = context;
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryClassItf classObj) throws MatrixException {
		// Classes always pass; only a relation can clash with a class name here.
		return true;
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryRelationClassItf relationObj) throws MatrixException {
		// A new dictionary object is created for each relation, so the class lookup goes through
		// the dictionary rather than through the package passed in.
		IPLMDictionaryItf dictionary = new IPLMDictionary();
		if (dictionary.getClass(_context, relationObj.getName()) != null) {
			// Only a null value fails; any returned value, whatever its content, lets the relation
			// pass.
			String myAttritubeValue = relationObj.getPropertyValue(_context, "OptionalRelationPrefix");
			if (myAttritubeValue == null) {
				errorListener.error("Relation Prefix Constraint failed " + "Relation " + relationObj.getName()
						+ "in package " + pck.getName()
						+ " has no OptionalRelationPrefix defined and a Class Exist with the same name.");
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryInterfaceItf interfaceObj) throws MatrixException {
		// Interfaces pas affectees par cette contrainte
		return true;
	}

}
