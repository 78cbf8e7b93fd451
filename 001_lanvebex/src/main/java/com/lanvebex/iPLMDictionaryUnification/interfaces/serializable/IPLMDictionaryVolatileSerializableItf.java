package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable counterpart of IPLMDictionaryVolatileItf. It has no full name or dimension, so the
 * two are not interchangeable. Type name, access mode and accessor come back as plain Strings.
 * isMultiValuated keeps the volatile spelling.
 */
public interface IPLMDictionaryVolatileSerializableItf extends IPLMDictionaryElementSerializableItf
{
    //-----------------------------------------------------------
    /** Returns type name
    *
    *  @param context User Context
    *  @return String type name
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getTypeName(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns access mode
    *
    *  @param context User Context
    *  @return String access mode
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getAccessMode(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns accessor
    *
    *  @param context User Context
    *  @return String accessor
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getAccessor(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Says if volatile is multi-valuated
    *
    *  @param context User Context
    *  @return boolean
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean isMultiValuated(Context context) throws MatrixException;
}
