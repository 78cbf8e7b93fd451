package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Common contract for the class, interface, relation class and path type views. getAttributes and
 * getVolatiles take a flag for including inherited members. getParent returns this same type, so
 * callers can walk up the hierarchy. What the top of the hierarchy returns is up to the
 * implementation. getName and getNameOptionalPrefix are distinct: the doc calls the second the
 * physical name, so do not mix the two when matching. supportsCustomEvent checks one event name at
 * a time. getProperties and getPropertyValue repeat the element methods, but this type does not
 * extend IPLMDictionaryElementSerializableItf.
 */
public interface IPLMDictionaryEntitySerializableItf
{
    //-----------------------------------------------------------
    /** Returns all attributes of dictionary entity : those owned and inherited
    *
    *  @param context User Context
    *  @param isInheritedAttributes boolean
    *  @return List<IPLMDictionaryAttributeSerializableItf> attributes
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryAttributeSerializableItf> getAttributes(Context context, boolean isInheritedAttributes) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns dictionary entity name
     *
     * @return String name
     */
    //-----------------------------------------------------------
    public String getName();

    //-----------------------------------------------------------
    /** Returns customer exposition
    *
    *  @param context User Context
    *  @return IPLMDictionaryCustomerExposition
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns abstract property
    *
    *  @param context User Context
    *  @return boolean true if dictionary entity is abstract, else false
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean isAbstract(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns dictionary entity properties : System, GenEric
    *
    *  @param context User Context
    *  @return List<IPLMDictionaryPropertySerializableItf>
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryPropertySerializableItf> getProperties(Context context) throws MatrixException;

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
    /** Returns parent class
    *
    *  @param context User Context
    *  @return IPLMDictionaryEntitySerializableItf
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public IPLMDictionaryEntitySerializableItf getParent(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns volatiles
    *
    *  @param context User Context
    *  @param isInheritedVolatiles boolean
    *  @return List<IPLMDictionaryVolatileSerializableItf>
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryVolatileSerializableItf> getVolatiles(Context context, boolean isInheritedVolatiles) throws MatrixException;

    //-----------------------------------------------------------
    /** Says if dictionary entity is specializable for customer
    *
    *  @param context User Context
    *  @return true if dictionary entity is specializable for customer, else false
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean isSpecializable(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns physical name
     *
     * @return String physical name
     */
    //-----------------------------------------------------------
    public String getNameOptionalPrefix();

    //-----------------------------------------------------------
    /** Says if custom event can be attached to dictionaryEntity + event
    *
    *  @param context User Context
    *  @param eventName
    *  @return true if eventName is checked as custom event, else false
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean supportsCustomEvent(Context context, String eventName) throws MatrixException;
}
