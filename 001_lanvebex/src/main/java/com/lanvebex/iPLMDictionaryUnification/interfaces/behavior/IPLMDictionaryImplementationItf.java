package com.lanvebex.iPLMDictionaryUnification.interfaces.behavior;

/**
 * Implementation description. Unlike IPLMDictionaryProgramItf, none of these getters takes a
 * Context or declares a checked exception, so they can be called with no database context at hand.
 */
public interface IPLMDictionaryImplementationItf
{
    //-----------------------------------------------------------
    /**
     * Returns implementation name
     *
     * @return String implementation name
     */
    //-----------------------------------------------------------
    public String getName();

    //-----------------------------------------------------------
    /**
     * Returns implementation file location
     *
     * @return String implementation file location
     */
    //-----------------------------------------------------------
    public String getFileLocation();

    //-----------------------------------------------------------
    /**
     * Returns language name
     *
     * @return String language name
     */
    //-----------------------------------------------------------
    public String getLanguage();
}
