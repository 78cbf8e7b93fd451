/*
 * Checks that each entity an element depends on can be found by name in the same package or in one
 * of the packages it lists as prerequisites. For classes and relations that entity is the parent;
 * for interfaces it is the parent plus each type from getTypes. findEntity does the lookup by
 * comparing names and reports failures to the listener with the package and entity names.
 */
package com.lanvebex.iPLMDictionaryUnification.checker.constraints;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionary;
import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryErrorListenerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPrerequisiteConstraint implements IPLMDictionaryConstraintItf {

	private Context _context;
	private String _name;

	public IPLMDictionaryPrerequisiteConstraint(Context context) {
		_context = context;
		_name = "Prerequisite Constraint";
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryClassItf classObj) throws MatrixException {
		return findSuperType(errorListener, pck, classObj);
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryRelationClassItf relationObj) throws MatrixException {
		return findSuperType(errorListener, pck, relationObj);
	}

	@Override
	public boolean validate(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryInterfaceItf interfaceObj) throws MatrixException {
		boolean noError = true;
		if (!findSuperType(errorListener, pck, interfaceObj)) {
			noError = false;
		}
		if (!findScopeNames(errorListener, pck, interfaceObj)) {
			noError = false;
		}
		return noError;
	}

	private boolean findSuperType(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryEntityItf entity) throws MatrixException {
		// An entity with no parent passes, because findEntity accepts null.
		return findEntity(errorListener, pck, entity.getParent(_context));
	}

	private boolean findScopeNames(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryInterfaceItf interfaceObj) throws MatrixException {
		boolean noError = true;
		List<IPLMDictionaryClassItf> types = interfaceObj.getTypes(_context);
		for (IPLMDictionaryClassItf type : types) {
			if (!findEntity(errorListener, pck, type)) {
				noError = false;
			}
		}
		return noError;
	}

	private boolean findEntity(IPLMDictionaryErrorListenerItf errorListener, IPLMDictionaryPackageItf pck,
			IPLMDictionaryEntityItf entity) throws MatrixException {
		boolean noError = true;
		// A null entity means there is nothing to find, so the result stays true.
		if (entity != null) {
			boolean found1 = false;
			// The package's own elements are searched first; the loop stops at the first element
			// with an equal name, and null elements are skipped.
			for (Iterator<IPLMDictionaryEntityItf> it1 = pck.getElements(_context).iterator(); it1.hasNext()
					&& !found1;) {
				IPLMDictionaryEntityItf element = it1.next();
				if (element != null && element.getName().compareTo(entity.getName()) == 0) {
					found1 = true;
				}
			}

			if (!found1) {
				boolean found2 = false;
				// Prerequisites are searched only when the own package lacks the name; found2 is
				// shared by all prerequisites, so once it is set, later packages are still
				// resolved but their elements are not scanned.
				IPLMDictionaryItf dictionary = new IPLMDictionary();
				for (Iterator<String> it2 = pck.getPrerequisites(_context).iterator(); it2.hasNext();) {
					IPLMDictionaryPackageItf prerequisite = dictionary.getPackage(_context, it2.next());
					// A prerequisite name the dictionary cannot resolve is reported and skipped;
					// the entity may still be found in a later prerequisite, but noError stays
					// false.
					if (prerequisite == null) {
						noError = false;
						errorListener.error(_name + " failed in " + pck.getName() + " and " + entity.getName());
						continue;
					}
					for (Iterator<IPLMDictionaryEntityItf> it3 = prerequisite.getElements(_context).iterator(); it3
							.hasNext() && !found2;) {
						IPLMDictionaryEntityItf element2 = it3.next();
						if (element2.getName().compareTo(entity.getName()) == 0) {
							found2 = true;
						}
					}
				}

				// Also reached when the package lists no prerequisites, so a parent that is
				// missing from the package and has nowhere else to be found gives exactly one
				// error.
				if (!found2) {
					noError = false;
					errorListener.error(_name + " failed in " + pck.getName() + " and " + entity.getName());
				}
			}
		}
		return noError;
	}

}
