/*
 * Adapts a public relation class to the internal serializable relation-class interface. Shared
 * entity behaviour goes through the entity wrapper base class, which receives the same object,
 * while the relation-specific calls use the typed field. Clause enums are converted to their
 * integer codes for the public API, and path types are wrapped one by one into a new list.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicRelationClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryRelationClassSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryRelationClassWrapper extends IPLMDictionaryEntityWrapper  implements IPLMDictionaryRelationClassSerializableItf
{
    /**
     * The same object that is passed to the superclass, kept under its relation-class type so the
     * relation-specific methods can be called without a cast.
     */
    IPLMDictionaryPublicRelationClassSerializableItf _relation;
    
    public IPLMDictionaryRelationClassWrapper(IPLMDictionaryPublicRelationClassSerializableItf relationClass)
    {
        super(relationClass);
        _relation = relationClass;
    }
    

    /**
     * The clause must not be null, because toInt is called on it before the call is delegated.
     */
    public List<String> 			getReferencedClassNames (Context context, IPLMDictionaryAccessUtil.IPLMDictionaryClause clause)throws MatrixException
    {
        return _relation.getReferencedClassNames(context,clause.toInt());
    }
    
    public List<String> 			getReferencedRelationClassNames(Context context, IPLMDictionaryAccessUtil.IPLMDictionaryClause clause )throws MatrixException
    {
        return _relation.getReferencedRelationClassNames(context,clause.toInt());
    }
    
    /**
     * Wraps each path type in order; null from the public relation class yields an empty list, and
     * no exposition filter is applied here.
     */
    public List<IPLMDictionaryPathTypeSerializableItf> 	getPathTypes(Context context)throws MatrixException
    {
        List<IPLMDictionaryPathTypeSerializableItf> results = new ArrayList<IPLMDictionaryPathTypeSerializableItf>();
        List<IPLMDictionaryPublicPathTypeSerializableItf> publicResults = _relation.getPathTypes(context);
        if(publicResults == null) return results;
        for(IPLMDictionaryPublicPathTypeSerializableItf cl : publicResults)
        {
            results.add(new IPLMDictionaryPathTypeWrapper(cl));
        }
        return results;
    }
    
    public String getPublicResourceURI (Context context) throws MatrixException 
    {
        return _relation.getPublicResourceURI(context);
    }   
}
