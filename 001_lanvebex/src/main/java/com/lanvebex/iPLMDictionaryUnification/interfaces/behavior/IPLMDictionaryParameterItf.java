package com.lanvebex.iPLMDictionaryUnification.interfaces.behavior;

/**
 * One input or output of a signature. The getters take no Context. The flag is named isMultiValued
 * here, while the volatile and attribute interfaces name it isMultiValuated.
 */
public interface IPLMDictionaryParameterItf
{
    //-----------------------------------------------------------
    /**
     * Returns parameter name
     *
     * @return String parameter name
     */
    //-----------------------------------------------------------
    public String getName();

    //-----------------------------------------------------------
    /**
     * Returns parameter data type
     *
     * @return String parameter data type
     */
    //-----------------------------------------------------------
    public String getDataType();

    //-----------------------------------------------------------
    /**
     * Returns if parameter is multi-valued
     *
     * @return boolean
     */
    //-----------------------------------------------------------
    public boolean isMultiValued();
}
