package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Unique key definition. It names one class and one interface and lists its attributes by name,
 * not as attribute objects. Only getName works without a Context. This type is neither an element
 * nor an entity.
 */
public interface IPLMDictionaryUniqueKeySerializableItf
{
    //-----------------------------------------------------------
    /** Returns unique key name
    *
    *  @return String unique key name
    */
    //-----------------------------------------------------------
    public String getName();

    //-----------------------------------------------------------
    /** Returns unique key class name
    *
    *  @param context User Context
    *  @return String unique key class name
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getClassName(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns unique key interface name
    *
    *  @param context User Context
    *  @return String unique key interface name
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getInterfaceName(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns unique key attributes names
    *
    *  @param context User Context
    *  @return List of String attributes names
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<String> getAttributesNames(Context context) throws MatrixException;
}
