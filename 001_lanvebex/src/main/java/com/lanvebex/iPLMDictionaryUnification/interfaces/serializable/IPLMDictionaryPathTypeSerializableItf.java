package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable view of a path type. getOwnerTypes and getTargetNames each return a single
 * comma-separated String, not a list, so callers must split it themselves.
 */
public interface IPLMDictionaryPathTypeSerializableItf extends IPLMDictionaryEntitySerializableItf
{
    //-----------------------------------------------------------
    /** Returns owner types
    *
    *  @param context User Context
    *  @return String owner types (commasplit)
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getOwnerTypes(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns target names
    *
    *  @param context User Context
    *  @return String target names (commasplit)
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public String getTargetNames(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns pathtype user description
     *
     *  @param context User Context
     *  @return String pathtype user description
     *  @throws MatrixException
     */
    //-----------------------------------------------------------
    public String getUserDescription(Context context) throws MatrixException;
}
