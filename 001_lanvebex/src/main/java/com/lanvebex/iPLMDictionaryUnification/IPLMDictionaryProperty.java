/*
 * Holds one dictionary property as a name/value pair, set by the constructor and read back through
 * getters shared by the serializable, public and core property interfaces; no member of the class
 * reassigns either field afterwards.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCorePropertyItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicPropertyItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;

public class IPLMDictionaryProperty implements IPLMDictionaryPropertySerializableItf, IPLMDictionaryPublicPropertyItf, IPLMDictionaryCorePropertyItf
{
    private String _name;
    private String _value;

    public IPLMDictionaryProperty(String i_nameValue, String i_value)
    {
        _name  = i_nameValue;
        _value = i_value;
    }

    @Override
    public String getPropertyValue()
    {
        return _value;
    }

    @Override
    public String getPropertyName()
    {
        return _name;
    }
}
