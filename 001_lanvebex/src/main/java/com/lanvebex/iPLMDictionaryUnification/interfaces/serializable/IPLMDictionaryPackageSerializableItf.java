package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable view of a package. It extends neither entity nor element, yet repeats getName,
 * getProperties, getPropertyValue and getCustomerExposition with the same signatures. Code that
 * handles both must handle the types separately. getName needs no Context; everything else does.
 * The content comes back by kind in separate lists: classes, interfaces, relation classes, path
 * types and unique keys. getUniqueKey returns a list despite its singular name. getPrerequisites
 * returns names as plain Strings. isCusto, isDeploymentPackage and isSpecializationPackage are
 * separate booleans, kept apart from the getPackageType value.
 */
public interface IPLMDictionaryPackageSerializableItf
{
    //-----------------------------------------------------------
    /**
     * Returns name
     *
     * @return String
     */
    //-----------------------------------------------------------
    public String getName();

    //-----------------------------------------------------------
    /** Returns property value
    *
    *  @param context User Context
    *  @param propertyName
    *  @return Property value
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getPropertyValue(Context context, String propertyName) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns package prerequisite
     *
     * @param context User Context
     * @return List of String
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public List<String> getPrerequisites(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns true if can be customized
     *
     * @param context User Context
     * @return True if custom
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public boolean isCusto(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Says if package is deployment or not
    *
    *  @param context User Context
    *  @return true if deployment package, else false
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean isDeploymentPackage(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns properties of package
    *
    *  @param context User Context
    *  @return List<IPLMDictionaryPropertySerializableItf> properties
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryPropertySerializableItf> getProperties(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns customer exposition
     *
     * @param context User Context
     * @return IPLMDictionaryCustomerExposition
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns package type
     *
     * @param context User Context
     * @return IPLMDictionaryPackageType
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public IPLMDictionaryAccessUtil.IPLMDictionaryPackageType getPackageType(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns classes
     *
     * @param context User Context
     * @return List<IPLMDictionaryClassSerializableItf>
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public List<IPLMDictionaryClassSerializableItf> getClasses(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns interfaces
     *
     * @param context User Context
     * @return List<IPLMDictionaryInterfaceSerializableItf>
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public List<IPLMDictionaryInterfaceSerializableItf> getInterfaces(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns relation classes
     *
     * @param context User Context
     * @return List<IPLMDictionaryRelationClassSerializableItf>
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public List<IPLMDictionaryRelationClassSerializableItf> getRelationClasses(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns path types
     *
     * @param context User Context
     * @return List<IPLMDictionaryPathTypeSerializableItf>
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public List<IPLMDictionaryPathTypeSerializableItf> getPathTypes(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Says if package is a specialization package or not
    *
    *  @param context User Context
    *  @return true if specialization package, else false
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean isSpecializationPackage(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns unique keys
     *
     * @param context User Context
     * @return List<IPLMDictionaryUniqueKeySerializableItf>
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public List<IPLMDictionaryUniqueKeySerializableItf> getUniqueKey(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns user description
     *
     * @param context User Context
     * @return String
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public String getUserDescription(Context context) throws MatrixException;
}
