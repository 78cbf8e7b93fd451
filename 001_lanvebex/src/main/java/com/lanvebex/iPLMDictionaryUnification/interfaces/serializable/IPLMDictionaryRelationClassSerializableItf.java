package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Serializable view of a relation class. The clause chooses the end, with from as 1 and to as 2.
 * The class names and relation class names referenced at an end come from separate methods.
 * getPathTypes and getPublicResourceURI match the same methods on the class view.
 */
public interface IPLMDictionaryRelationClassSerializableItf extends IPLMDictionaryEntitySerializableItf
{
    //-----------------------------------------------------------
    /** Returns referenced names on given end
    *   from <=> 1, to <=> 2
    *
    *  @param context User context
    *  @param clause IPLMDictionaryClause
    *  @return List<String> referenced names on given end
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<String> getReferencedClassNames(Context context, IPLMDictionaryAccessUtil.IPLMDictionaryClause clause) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns referenced names on given end
    *   from <=> 1, to <=> 2
    *
    *  @param context User context
    *  @param clause IPLMDictionaryClause
    *  @return List<String> referenced names on given end
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<String> getReferencedRelationClassNames(Context context, IPLMDictionaryAccessUtil.IPLMDictionaryClause clause) throws MatrixException;

    //-----------------------------------------------------------
    /** Returns path types
    *
    *  @param context User Context
    *  @return List<IPLMDictionaryPathTypeSerializableItf> path types
    *  @throws MatrixException
    */
    //-----------------------------------------------------------
    public List<IPLMDictionaryPathTypeSerializableItf> getPathTypes(Context context) throws MatrixException;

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
