/*
 * Adapts a relation class to the core relation class interface on top of the shared entity
 * adapter. Int clause codes from callers are turned into IPLMDictionaryClause values before the
 * wrapped relation class is queried. Results are handled in three ways. Sub-relations are wrapped
 * one by one in new instances of this adapter. The core type goes back out as an int code.
 * Remaining queries return the underlying values unchanged.
 */
package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryCoreRelationClassImpl extends IPLMDictionaryCoreEntityImpl
  implements IPLMDictionaryCoreRelationClassItf
{
  private IPLMDictionaryRelationClassItf _relationClass;

  public IPLMDictionaryCoreRelationClassImpl(IPLMDictionaryRelationClassItf paramIPLMDictionaryRelationClassItf)
  {
    super(paramIPLMDictionaryRelationClassItf);
    // The relation class is stored here as well as in the superclass so that the relation-specific
    // methods can call it without a cast.
    this._relationClass = paramIPLMDictionaryRelationClassItf;
  }

  public List<String> getReferencedClassNames(Context paramContext, int paramInt)
    throws MatrixException
  {
    // The int clause is turned back into an IPLMDictionaryClause with fromInt, so callers pass the
    // same kind of int codes that getCoreType returns.
    return this._relationClass.getReferencedClassNames(paramContext, IPLMDictionaryAccessUtil.IPLMDictionaryClause.fromInt(paramInt));
  }

  public List<String> getReferencedRelationClassNames(Context paramContext, int paramInt) throws MatrixException
  {
    return this._relationClass.getReferencedRelationClassNames(paramContext, IPLMDictionaryAccessUtil.IPLMDictionaryClause.fromInt(paramInt));
  }

  public String getPersistentName()
  {
    return this._relationClass.getPersistentName();
  }

  public List<IPLMDictionaryCoreRelationClassItf> getSubRelations(Context paramContext, boolean paramBoolean) throws MatrixException
  {
    // A fresh list is built on each call and filled in the underlying iteration order, so changes
    // to it do not reach the underlying relation class.
    ArrayList localArrayList = new ArrayList();
    Iterator localIterator = this._relationClass.getSubRelations(paramContext, paramBoolean).iterator();
    while (localIterator.hasNext()) {
      IPLMDictionaryRelationClassItf localIPLMDictionaryRelationClassItf = (IPLMDictionaryRelationClassItf)localIterator.next();
      // Each sub-relation is wrapped in a new adapter of this class, so a nested getSubRelations
      // call delegates in the same way.
      localArrayList.add(new IPLMDictionaryCoreRelationClassImpl(localIPLMDictionaryRelationClassItf));
    }
    return localArrayList;
  }

  public boolean isExtensible(Context paramContext) throws MatrixException
  {
    return this._relationClass.isExtensible(paramContext);
  }

  public int getCoreType(Context paramContext) throws MatrixException
  {
    // The core type is returned as an int code through toInt rather than the unification-layer
    // type.
    return this._relationClass.getCoreType(paramContext).toInt();
  }

@Override
public boolean isV2Type(Context paramContext) throws MatrixException {
	return this._relationClass.isV2Type(paramContext);
}
}
