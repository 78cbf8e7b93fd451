/*
 * Adapts a public unique key to the internal serializable unique-key interface by forwarding each
 * call unchanged to the wrapped key. This lets the package serializer read the key's name, the
 * class or interface it belongs to, and its attribute names.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicUniqueKeySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryUniqueKeySerializableItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryUniqueKeyWrapper  implements IPLMDictionaryUniqueKeySerializableItf
{
    private IPLMDictionaryPublicUniqueKeySerializableItf _uniqueKey;
    
    public IPLMDictionaryUniqueKeyWrapper(IPLMDictionaryPublicUniqueKeySerializableItf the_uniqueKey)
    {
        this._uniqueKey = the_uniqueKey;
    }
    
    /**
     * Returns the list from the wrapped key as it is, with no null replacement.
     */
    public List<String> 		getAttributesNames (Context context)               throws MatrixException
    {
        return _uniqueKey.getAttributesNames(context);
    }
    
    public String               getClassName (Context context)                     throws MatrixException
    {
        return _uniqueKey.getClassName(context);
    }
    
    public String				getInterfaceName(Context context)                  throws MatrixException
    {
        return _uniqueKey.getInterfaceName(context);
    }
    
    public String				getName()
    {
        return _uniqueKey.getName();
    }
}
