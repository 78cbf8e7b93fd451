package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable view of an interface. getTypes and getInstances return classes and relation classes
 * separately. getTypesAndInstances returns both in one list of entities, and
 * getTypesAndInstancesNames returns only their names. isCustomerInterface and
 * isSpecializationInterface are separate flags. getUserDescription is declared here, not on the
 * entity, so it is reached only through the concrete view.
 */
public interface IPLMDictionaryInterfaceSerializableItf extends IPLMDictionaryEntitySerializableItf
{
    //-----------------------------------------------------------
    /** Returns applicable types for this interface
    *
    *  @param context User Context
    *  @return List<IPLMDictionaryClassSerializableItf> types
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryClassSerializableItf> getTypes(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns applicable instances for this interface
    *
    *  @param context User Context
    *  @return List<IPLMDictionaryRelationClassSerializableItf> instances
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryRelationClassSerializableItf> getInstances(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns applicable types and instances for this interface
    *
    *  @param context User Context
    *  @return List<IPLMDictionaryEntitySerializableItf> types and instances
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryEntitySerializableItf> getTypesAndInstances(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns applicable types and instances names for this interface
    *
    *  @param context User Context
    *  @return List<String> types and instances names
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<String> getTypesAndInstancesNames(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Says if custom interface
    *
    *  @param context User Context
    *  @return True if custom interface
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean isCustomerInterface(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns interface user description
    *
    *  @param context User Context
    *  @return String interface user description
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getUserDescription(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Says if a specialization interface
    *
    *  @param context User Context
    *  @return true if specialization interface, else false
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean isSpecializationInterface(Context context) throws MatrixException;
}
