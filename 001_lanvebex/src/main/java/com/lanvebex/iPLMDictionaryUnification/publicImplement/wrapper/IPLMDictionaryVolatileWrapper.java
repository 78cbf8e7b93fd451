/*
 * Adapts a public volatile attribute to the internal serializable volatile interface used during
 * dictionary serialization. Its name, access mode, accessor, type name, property values and
 * multi-valued flag are forwarded unchanged. Its properties are each wrapped in a property
 * wrapper, so the serializer receives internal property objects.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPropertySerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicVolatileSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryVolatileWrapper implements IPLMDictionaryVolatileSerializableItf
{
    /**
     * The wrapped public volatile attribute; it is assigned only in the constructor.
     */
    private IPLMDictionaryPublicVolatileSerializableItf _attribute;

    public IPLMDictionaryVolatileWrapper(IPLMDictionaryPublicVolatileSerializableItf the_attribute)
    {
        this._attribute = the_attribute;
    }

    public String				getAccessMode(Context context)  throws MatrixException
    {
        return _attribute.getAccessMode(context);
    }
    
    public String				getAccessor(Context context)  throws MatrixException
    {
        return _attribute.getAccessor(context);
    }
    
    public String				getTypeName(Context context)  throws MatrixException
    {
        return _attribute.getTypeName(context);
    }
    
    /**
     * Builds a new list with one property wrapper per public property, in the same order; a null
     * list yields an empty list, so callers can iterate without a null check.
     */
    public List<IPLMDictionaryPropertySerializableItf>	getProperties(Context context)throws MatrixException
    {
        List<IPLMDictionaryPropertySerializableItf> results = new ArrayList<IPLMDictionaryPropertySerializableItf>();
        List<IPLMDictionaryPublicPropertySerializableItf> properties = _attribute.getProperties(context);
        if(properties == null) return results;
        for(IPLMDictionaryPublicPropertySerializableItf property : properties)
        {
            results.add(new IPLMDictionaryPropertyWrapper(property));
        }
        return results;
    }
    
    public String				getName()
    {
        return _attribute.getName();
    }
    
    /**
     * Looks up a single property by name directly on the wrapped attribute, without going through
     * the wrapped property list.
     */
    public String				getPropertyValue(Context context, String PropertyName)throws MatrixException
    {
        return _attribute.getPropertyValue(context,PropertyName);
    }
    
    /**
     * Forwards the multi-valued flag exactly as the public attribute reports it.
     */
    public boolean				isMultiValuated(Context context)throws MatrixException
    {
        return _attribute.isMultiValuated(context);
    }
}
