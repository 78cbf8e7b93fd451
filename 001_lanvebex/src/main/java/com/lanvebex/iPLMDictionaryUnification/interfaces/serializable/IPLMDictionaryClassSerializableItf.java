package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable view of a class. isExtensible gives the value, while isExtensibleDeclared says
 * whether the property is declared at all; the two can be read separately. isLowObjectCount takes
 * a second boolean, inherited, that its doc does not describe. getPublicResourceURI may have
 * nothing to return, and the form of "nothing" is up to the implementation.
 */
public interface IPLMDictionaryClassSerializableItf extends IPLMDictionaryEntitySerializableItf
{
    //-----------------------------------------------------------
    /** Says if class is extensible
    *
    *  @param context User Context
    *  @return boolean
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean isExtensible(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Says if extensible property is declared
    *
    *  @param context User Context
    *  @return boolean
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public boolean isExtensibleDeclared(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns class user description
     *
     *  @param context User Context
     *  @return String class user description
     *  @throws MatrixException
     */
    //-----------------------------------------------------------
    public String getUserDescription(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns attached path types
    *
    *  @param context User Context
    *  @return List<IPLMDictionaryPathTypeSerializableItf> path types
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryPathTypeSerializableItf> getPathTypes(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns declared low object count property
    *
    *  @param context User Context
    *  @return boolean isLowObjectCount property
    */
    //-----------------------------------------------------------
    public boolean isLowObjectCount(Context context, boolean inherited) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns public resource uri if there is one
     *
     *  @param context User context
     *  @return public resource uri
     *  @throws MatrixException
     */
    //-----------------------------------------------------------
    public String getPublicResourceURI(Context context) throws MatrixException;
}
