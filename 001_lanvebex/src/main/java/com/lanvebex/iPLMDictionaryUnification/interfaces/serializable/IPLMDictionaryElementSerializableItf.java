package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Base for the attribute and volatile views. getName needs no Context, but properties do. Entity
 * and package declare the same property methods without extending this interface, so code cannot
 * treat them as elements.
 */
public interface IPLMDictionaryElementSerializableItf
{
    //-----------------------------------------------------------
    /**
     * Returns dictionary element name
     *
     * @return name dictionary element name
     */
    //-----------------------------------------------------------
    public String getName();

    //-----------------------------------------------------------
    /** Returns properties of this dictionary element
    *
    *  @param context User Context
    *  @return List<IPLMDictionaryPropertySerializableItf> properties
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryPropertySerializableItf> getProperties(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns value of specified property
    *
    *  @param context User Context
    *  @param propertyName
    *  @return value
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getPropertyValue(Context context, String propertyName) throws MatrixException;
}
