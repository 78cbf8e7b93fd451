package com.lanvebex.iPLMDictionaryUnification.interfaces.behavior;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Program description. Only getName works without a Context. File location, language and signature
 * need the user Context and may throw MatrixException. This interface is not an
 * IPLMDictionaryImplementationItf, even though both expose a name, a file location and a language.
 */
public interface IPLMDictionaryProgramItf
{
    //-----------------------------------------------------------
    /**
     * Returns program name
     *
     * @return String program name
     */
    //-----------------------------------------------------------
    public String getName();

    //-----------------------------------------------------------
    /**
     * Returns program file location
     *
     * @param context User Context
     * @return String program file location
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public String getFileLocation(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns programming language name
     *
     * @param context User Context
     * @return String programming language name
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public String getLanguage(Context context) throws MatrixException;

    //-----------------------------------------------------------
    /**
     * Returns signature
     *
     * @param context User Context
     * @return signature
     * @throws MatrixException
     */
    //-----------------------------------------------------------
    public IPLMDictionarySignatureItf getSignature(Context context) throws MatrixException;

}
