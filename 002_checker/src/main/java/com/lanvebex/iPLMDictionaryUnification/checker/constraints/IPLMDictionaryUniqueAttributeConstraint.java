package com.lanvebex.iPLMDictionaryUnification.checker.constraints;

import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryErrorListenerItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Validates unique attribute name constraint
 */
public class IPLMDictionaryUniqueAttributeConstraint implements IPLMDictionaryConstraintItf {

    // Class fields
    // -------------------------------------------------------------------------------

    /** Context */
    private Context _context;

    // Class constructors
    // --------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param context Context
     */
    public IPLMDictionaryUniqueAttributeConstraint(Context context) {
        _context = context;
    }

    // IPLMDictionaryConstraintItf implementation
    // -----------------------------------------------------

    /**
     * @see IPLMDictionaryConstraintItf#validate(IPLMDictionaryErrorListenerItf, IPLMDictionaryPackageItf, IPLMDictionaryClassItf)
     */
    public boolean validate(
        IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage, IPLMDictionaryClassItf dictionaryClass) throws MatrixException {
        // The kind string only labels entities in error messages. Ancestors reached through
        // getParent are labelled with the same kind as the checked entity.
        return validate(listener, dictionaryClass, "Class");
    }

    /**
     * @see IPLMDictionaryConstraintItf#validate(IPLMDictionaryErrorListenerItf, IPLMDictionaryPackageItf, IPLMDictionaryInterfaceItf)
     */
    public boolean validate(
        IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage, IPLMDictionaryInterfaceItf dictionaryInterface) throws MatrixException {
        return validate(listener, dictionaryInterface, "Interface");
    }

    /**
     * @see IPLMDictionaryConstraintItf#validate(IPLMDictionaryErrorListenerItf, IPLMDictionaryPackageItf, IPLMDictionaryRelationClassItf)
     */
    public boolean validate(
        IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage, IPLMDictionaryRelationClassItf dictionaryRelationClass)
            throws MatrixException {
        return validate(listener, dictionaryRelationClass, "RelationClass");
    }

    /**
     * Validates
     *
     * @param listener Error listener
     * @param dictionaryEntity Dictionary entity
     * @param kind Entity kind
     * @return true if validated; else false
     * @throws MatrixException on error
     */
    private boolean validate(IPLMDictionaryErrorListenerItf listener, IPLMDictionaryEntityItf dictionaryEntity, String kind) throws MatrixException {

        // Variables
        boolean bValidated = true;

        // Checks attributes
        List<IPLMDictionaryAttributeItf> listAttributes = (List<IPLMDictionaryAttributeItf>) (List) dictionaryEntity.getAttributes(_context, false);

        // Every attribute is checked even after a failure, so each clashing attribute gets its own
        // error. Example: attributes a and b, a parent declaring a and a grandparent declaring b
        // give two errors and false.
        for (IPLMDictionaryAttributeItf dictionaryAttributeItf : listAttributes) {

            // Checks parent attributes if any
            if (!validate(listener, dictionaryEntity, dictionaryEntity, dictionaryAttributeItf, kind)) {
                bValidated = false;
            }
        }

        return bValidated;
    }

    /**
     * Validates
     *
     * @param listener Error listener
     * @param dictionaryEntity Dictionary entity
     * @param dictionaryAncestor Dictionary entity or ancestor whose parent is compared
     * @param dictionaryAttribute Dictionary attribute to compare
     * @param kind Entity kind
     * @return true if validated; else false
     * @throws MatrixException on error
     */
    private boolean validate(
        IPLMDictionaryErrorListenerItf listener, IPLMDictionaryEntityItf dictionaryEntity, IPLMDictionaryEntityItf dictionaryAncestor, IPLMDictionaryAttributeItf dictionaryAttribute, String kind)
            throws MatrixException {

        // Retrieves parent
        IPLMDictionaryEntityItf dictionaryEntityParent = dictionaryAncestor.getParent(_context);

        // The walk ends here once the chain reaches an entity with no parent. An entity with no
        // parent always validates.
        if (dictionaryEntityParent == null) {
            return true;
        }

        // Variables
        String sAttributeName = dictionaryAttribute.getName();

        // Checks attributes
        List<IPLMDictionaryAttributeItf> listAttributes = (List<IPLMDictionaryAttributeItf>) (List) dictionaryEntityParent.getAttributes(_context, false);

        // Only the nearest ancestor declaring the same name is reported for an attribute. The
        // search returns there and does not look further up.
        for (IPLMDictionaryAttributeItf dictionaryAttributeParent : listAttributes) {

            // Checks names
            if (sAttributeName.equals(dictionaryAttributeParent.getName())) {

                // Variables
                String sPackageName = dictionaryEntity.getPackageName(_context);
                // Both ends of the message use the checked entity's kind, for example
                // Class<'pkg'/'Child'> has the same attribute 'x' than Class<'pkg'/'Base'>.
                listener.error(
                    location(kind, sPackageName, dictionaryEntity) + " has the same attribute '" + sAttributeName + "' than " + location(kind, dictionaryEntityParent.getPackageName(_context), dictionaryEntityParent));

                return false;
            }
        }

        // Go deep !
        return validate(listener, dictionaryEntity, dictionaryEntityParent, dictionaryAttribute, kind);
    }

    /**
     * Returns error message location
     *
     * @param kind Entity kind
     * @param packageName Package name
     * @param dictionaryEntity Entity
     * @return Location
     */
    private String location(String kind, String packageName, IPLMDictionaryEntityItf dictionaryEntity) {
        return kind + "<'" + packageName + "'/'" + dictionaryEntity.getName() + "'>";
    }
}
