/*
 * Checks that each package met during validation does not already exist in the dictionary. All
 * three validate overloads ignore the class, interface or relation class they receive and pass
 * only its package to one private check. That check looks each package name up once per instance:
 * the first call for a name queries the dictionary, and every later call for the same name returns
 * true without a new lookup. A clash is therefore reported once, through the listener, on the
 * first entity whose package is checked.
 */
package com.lanvebex.iPLMDictionaryUnification.checker.constraints;

import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryErrorListenerItf;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Dictionary;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Validates unique package name constraint
 */
public class IPLMDictionaryUniquePackageConstraint implements IPLMDictionaryConstraintItf {

    // Class fields
    // -------------------------------------------------------------------------------

    /** Context */
    private Context _context;

    /** Dictionary */
    private IPLMDictionaryItf _dictionary;

    /** Names of the packages already checked */
    private List<String> _packages;

    // Class constructors
    // --------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param context Context
     * @param dictionary Dictionary
     */
    public IPLMDictionaryUniquePackageConstraint(Context context, IPLMDictionaryM1Dictionary dictionary) {

        // Variables
        _context = context;
        _dictionary = dictionary;
        // This list only ever grows, so an instance remembers every package name it has seen for
        // its whole life; a new instance starts the check from scratch.
        _packages = new ArrayList<String>();
    }

    // IPLMDictionaryConstraintItf implementation
    // -----------------------------------------------------

    /**
     * @see IPLMDictionaryConstraintItf#validate(IPLMDictionaryErrorListenerItf, IPLMDictionaryPackageItf, IPLMDictionaryClassItf)
     */
    public boolean validate(
        IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage, IPLMDictionaryClassItf dictionaryClass) throws MatrixException {
        // Only the package is checked here, so the first class of a package triggers the lookup
        // and the class itself plays no part.
        return validate(listener, dictionaryPackage);
    }

    /**
     * @see IPLMDictionaryConstraintItf#validate(IPLMDictionaryErrorListenerItf, IPLMDictionaryPackageItf, IPLMDictionaryInterfaceItf)
     */
    public boolean validate(
        IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage, IPLMDictionaryInterfaceItf dictionaryInterface) throws MatrixException {
        // Same package-only check as for classes, sharing the same seen-names list.
        return validate(listener, dictionaryPackage);
    }

    /**
     * @see IPLMDictionaryConstraintItf#validate(IPLMDictionaryErrorListenerItf, IPLMDictionaryPackageItf, IPLMDictionaryRelationClassItf)
     */
    public boolean validate(
        IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage, IPLMDictionaryRelationClassItf dictionaryRelationClass)
            throws MatrixException {
        // Relation classes share the seen-names list with classes and interfaces, so a package
        // seen through any of them is not looked up again.
        return validate(listener, dictionaryPackage);
    }

    /**
     * Validates package name
     *
     * @param listener Error listener
     * @param dictionaryPackage Dictionary package
     * @return true if validated; else false
     * @throws MatrixException on error
     */
    private boolean validate(IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage) throws MatrixException {

        // Variables
        String sPackageName = dictionaryPackage.getName();

        // Validated
        if (_packages.contains(sPackageName)) {
            // A repeated name returns true even when its first check failed. For example, with
            // classes A and B in a package P that the dictionary already holds, A's call reports
            // the clash and returns false, and B's call returns true.
            return true;
        } else {
            // The name is recorded before the lookups run, so it stays marked as seen even if a
            // lookup throws MatrixException.
            _packages.add(sPackageName);
        }

        // Checks if dictionary package has the same name
        IPLMDictionaryPackageItf existingDictionaryPackage = _dictionary.getPackage(_context, sPackageName);

        if (existingDictionaryPackage == null) {
            // The second lookup runs only when the first found nothing, and a hit from either one
            // counts as a clash.
            existingDictionaryPackage = _dictionary.getPackage(_context, sPackageName, true);
        }

        if (existingDictionaryPackage != null) {
            listener.error("Package<'" + sPackageName + "'> has the same name than Package<'" + existingDictionaryPackage.getName() + "'>");
        }

        // This is true only when both lookups returned null.
        return existingDictionaryPackage == null;
    }
}
