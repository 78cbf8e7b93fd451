package com.lanvebex.iPLMDictionaryUnification.checker.constraints;

import com.lanvebex.iPLMDictionaryUnification.checker.listeners.IPLMDictionaryErrorListenerItf;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Dictionary;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryEntityItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Validates unique names constraint
 */
public class IPLMDictionaryUniqueNameConstraint implements IPLMDictionaryConstraintItf {

    // Class fields
    // -------------------------------------------------------------------------------

    /** Context */
    private Context _context;

    /** Dictionary */
    private IPLMDictionaryItf _dictionary;

    /** Classes names */
    private List<Entity> _classes;

    /** RelationClasses names */
    private List<Entity> _relationClasses;


    /**
     * Entity
     */
    private class Entity {

        /** Name */
        private String _name;

        /** Location */
        private String _location;

        /**
         * Constructor
         *
         * @param name Name
         * @param location Location
         */
        public Entity(String name, String location) {
            _name = name;
            _location = location;
        }

        /**
         * Compares names only, with case-sensitive String.equals; the location plays no part. This
         * overloads rather than overrides Object.equals, so it is chosen only where the argument's
         * static type is Entity, as in doesNotAlreadyExist.
         */
        public boolean equals(Entity entity) {
            return _name.equals(entity._name);
        }
    }


    // Class constructors
    // --------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param context Context
     * @param dictionary Dictionary
     */
    public IPLMDictionaryUniqueNameConstraint(Context context, IPLMDictionaryM1Dictionary dictionary) {

        // Variables
        _context = context;
        _dictionary = dictionary;
        // Classes and interfaces share one list, so a class and an interface in the same run may
        // not share a name. Relation classes are tracked in their own list and may reuse a class
        // name.
        _classes = new ArrayList<Entity>();
        _relationClasses = new ArrayList<Entity>();
    }

    // IPLMDictionaryConstraintItf implementation
    // -----------------------------------------------------

    /**
     * @see IPLMDictionaryConstraintItf#validate(IPLMDictionaryErrorListenerItf, IPLMDictionaryPackageItf, IPLMDictionaryClassItf)
     */
    public boolean validate(IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage, IPLMDictionaryClassItf dictionaryClass)
        throws MatrixException {

        // Variables
        String sClassName = dictionaryClass.getName();
        // Produces locations such as Class<'pkg'.'Part'>, the same form that location() builds for
        // entities found in the dictionary.
        String sLocation = "Class<'" + dictionaryPackage.getName() + "'.'" + sClassName + "'>";

        return validateClass(listener, sClassName, sLocation);
    }

    /**
     * @see IPLMDictionaryConstraintItf#validate(IPLMDictionaryErrorListenerItf, IPLMDictionaryPackageItf, IPLMDictionaryInterfaceItf)
     */
    public boolean validate(
        IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage, IPLMDictionaryInterfaceItf dictionaryInterface) throws MatrixException {

        // Variables
        String sInterfaceName = dictionaryInterface.getName();
        String sLocation = "Interface<'" + dictionaryPackage.getName() + "'.'" + sInterfaceName + "'>";

        return validateClass(listener, sInterfaceName, sLocation);
    }

    /**
     * @see IPLMDictionaryConstraintItf#validate(IPLMDictionaryErrorListenerItf, IPLMDictionaryPackageItf, IPLMDictionaryRelationClassItf)
     */
    public boolean validate(
        IPLMDictionaryErrorListenerItf listener, IPLMDictionaryPackageItf dictionaryPackage, IPLMDictionaryRelationClassItf dictionaryRelationClass)
            throws MatrixException {

        // Variables
        String sRelationClassName = dictionaryRelationClass.getName();
        String sLocation = "RelationClass<'" + dictionaryPackage.getName() + "'.'" + sRelationClassName + "'>";

        // The && chain stops at the first clash, so at most one error is issued per relation
        // class. A name that clashes with the dictionary is never added to _relationClasses.
        return isNull(listener, sLocation, _dictionary.getRelationClass(_context, sRelationClassName), "RelationClass")
            && isNull(listener, sLocation, _dictionary.getRelationClass(_context, sRelationClassName, true), "RelationClass")
            && doesNotAlreadyExist(listener, sRelationClassName, sLocation, _relationClasses);
    }

    /**
     * Validates
     *
     * @param listener Error listener
     * @param name Name
     * @param location Location
     * @return true if validated; else false
     * @throws MatrixException on error
     */
    private boolean validateClass(IPLMDictionaryErrorListenerItf listener, String name, String location) throws MatrixException {

        // Validates
        return isNull(listener, location, _dictionary.getClass(_context, name), "Class")
            && isNull(listener, location, _dictionary.getClass(_context, name, true), "Class")
            && isNull(listener, location, _dictionary.getInterface(_context, name), "Interface")
            && isNull(listener, location, _dictionary.getInterface(_context, name, true), "Interface")
            && doesNotAlreadyExist(listener, name, location, _classes);
    }

    /**
     * Validates entity does not already exist in entities
     *
     * @param listener Error listener
     * @param name Name
     * @param location Location
     * @param entities Entities
     * @return true if name does not already exist in names
     * @throws MatrixException
     */
    private boolean doesNotAlreadyExist(IPLMDictionaryErrorListenerItf listener, String name, String location, List<Entity> entities) throws MatrixException {

        // Variables
        Entity entity = new Entity(name, location);

        // The entity recorded earlier is named first in the message, and the one being checked
        // second.
        for (Entity e : entities) {
            if (e.equals(entity)) {
                listener.error(e._location + " has the same name than " + entity._location);
                return false;
            }
        }

        // Only names that passed every check are recorded. The list is never cleared, so
        // duplicates are detected across every call made on this instance.
        entities.add(entity);

        return true;
    }

    /**
     * Validates entity does not already exist in dictionary
     *
     * @param listener Error listener
     * @param location Location
     * @param dictionaryEntity Dictionary entity to validate
     * @param kind Entity kind
     * @return true if entity does not already exist in dictionary
     * @throws MatrixException on error
     */
    private boolean isNull(IPLMDictionaryErrorListenerItf listener, String location, IPLMDictionaryEntityItf dictionaryEntity, String kind) throws MatrixException {
        // A null lookup result means the dictionary holds no entity of that name.
        if (dictionaryEntity != null) {
            listener.error(location + " has the same name than " + location(kind, dictionaryEntity));

            return false;
        }

        return true;
    }

    /**
     * Returns error message location
     *
     * @param kind Entity kind
     * @param dictionaryEntity Dictionary entity
     * @return Location
     * @throws MatrixException on error
     */
    private String location(String kind, IPLMDictionaryEntityItf dictionaryEntity) throws MatrixException {
        return kind + "<'" + dictionaryEntity.getPackageName(_context) + "'.'" + dictionaryEntity.getName() + "'>";
    }
}
