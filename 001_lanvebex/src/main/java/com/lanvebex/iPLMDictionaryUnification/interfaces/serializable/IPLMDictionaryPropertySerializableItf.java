package com.lanvebex.iPLMDictionaryUnification.interfaces.serializable;

/**
 * A property name and value pair. Neither getter takes a Context or declares an exception.
 */
public interface IPLMDictionaryPropertySerializableItf
{
    //-----------------------------------------------------------
    /**
     * Returns property value
     *
     * @return name property value
     */
    //-----------------------------------------------------------
    public String getPropertyValue();

    //-----------------------------------------------------------
    /**
     * Returns property name
     *
     * @return name property name
     */
    //-----------------------------------------------------------
    public String getPropertyName();
}
