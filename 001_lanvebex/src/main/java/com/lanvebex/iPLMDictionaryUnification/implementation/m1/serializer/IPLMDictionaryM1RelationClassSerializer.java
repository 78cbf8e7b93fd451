/*
 * Presents a dictionary relation class through the serializable relation class interface. Queries
 * that return dictionary objects, namely attributes, volatiles, properties, path types and the
 * parent, wrap each result in the matching M1 serializer. The lists are new and keep the source
 * order. Every other query, including referenced class and relation class names and the public
 * resource URI, is forwarded with the same Context and arguments and returned as is. No state is
 * kept beyond the wrapped relation class.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryAccessUtil;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPathTypeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryAttributeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryEntitySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryRelationClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1RelationClassSerializer implements IPLMDictionaryRelationClassSerializableItf {
	
	/**
	 * The relation class set by the constructor; every getter reads through it.
	 */
	private IPLMDictionaryRelationClassItf _relationClass;

	public IPLMDictionaryM1RelationClassSerializer(IPLMDictionaryRelationClassItf relationClassItf){
		_relationClass = relationClassItf;
	}

	@Override
	public List<IPLMDictionaryAttributeSerializableItf> getAttributes( Context iContext, boolean inherited) throws MatrixException {
		List<IPLMDictionaryAttributeSerializableItf> ret = new ArrayList<IPLMDictionaryAttributeSerializableItf>();
		// The inherited flag is passed on untouched, so whether inherited attributes are included
		// is decided by the relation class, not here.
		for( IPLMDictionaryAttributeItf itf :  _relationClass.getAttributes(iContext, inherited)) {
			IPLMDictionaryM1AttributeSerializer m1 = new IPLMDictionaryM1AttributeSerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public IPLMDictionaryAccessUtil.IPLMDictionaryCustomerExposition getCustomerExposition(Context iContext) throws MatrixException {
		return _relationClass.getCustomerExposition(iContext);
	}

	@Override
	public String getName() {
		return _relationClass.getName();
	}

	@Override
	public IPLMDictionaryEntitySerializableItf getParent(Context iContext) throws MatrixException {
		// A null parent gives null; otherwise the parent is wrapped in an
		// IPLMDictionaryM1EntitySerializer.
		if( _relationClass.getParent(iContext) != null)
			return new IPLMDictionaryM1EntitySerializer(_relationClass.getParent(iContext));
		return null;
	}

	@Override
	public List<IPLMDictionaryPropertySerializableItf> getProperties(Context iContext) throws MatrixException {
		List<IPLMDictionaryPropertySerializableItf> ret = new ArrayList<IPLMDictionaryPropertySerializableItf>();
		for( IPLMDictionaryProperty itf :  _relationClass.getProperties(iContext)) {
			IPLMDictionaryM1PropertySerializer m1 = new IPLMDictionaryM1PropertySerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public String getPropertyValue(Context iContext, String iPropertyName) throws MatrixException {
		return _relationClass.getPropertyValue(iContext, iPropertyName);
	}

	@Override
	public List<IPLMDictionaryVolatileSerializableItf> getVolatiles(Context iContext, boolean inherited) throws MatrixException {
		List<IPLMDictionaryVolatileSerializableItf> ret = new ArrayList<IPLMDictionaryVolatileSerializableItf>();
		// Like getAttributes, the inherited flag goes straight to the relation class, and each
		// volatile is wrapped one to one.
		for( IPLMDictionaryVolatileItf itf :  _relationClass.getVolatiles(iContext, inherited)) {
			IPLMDictionaryM1VolatileSerializer m1 = new IPLMDictionaryM1VolatileSerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public boolean isAbstract(Context iContext) throws MatrixException {
		return _relationClass.isAbstract(iContext);
	}

	@Override
	public boolean isSpecializable(Context iContext) throws MatrixException {
		return _relationClass.isSpecializable(iContext);
	}

	@Override
	public List<String> getReferencedClassNames(Context iContext, IPLMDictionaryAccessUtil.IPLMDictionaryClause iReferenceClause)
			throws MatrixException {
		// The clause chooses which references are listed; the names come back exactly as the
		// relation class returns them.
		return _relationClass.getReferencedClassNames(iContext, iReferenceClause);
	}

	@Override
	public List<String> getReferencedRelationClassNames(Context iContext, IPLMDictionaryAccessUtil.IPLMDictionaryClause iReferenceClause)
			throws MatrixException {
		return _relationClass.getReferencedRelationClassNames(iContext, iReferenceClause);
	}

	@Override
	public boolean supportsCustomEvent(Context iContext, String iEventName) throws MatrixException {
		return _relationClass.supportsCustomEvent(iContext, iEventName);
	}

	@Override
	public String getNameOptionalPrefix() {
		// No prefix is added to the relation class name.
		return "";
	}

	@Override
	public List<IPLMDictionaryPathTypeSerializableItf> getPathTypes(Context iContext) throws MatrixException {
		List<IPLMDictionaryPathTypeSerializableItf> ret = new ArrayList<IPLMDictionaryPathTypeSerializableItf>();
		// Each path type gets a new IPLMDictionaryM1PathTypeSerializer. Its owner and target data
		// come from its own MQL query on first use, not from this relation class.
		for( IPLMDictionaryPathTypeItf itf :  _relationClass.getPathTypes(iContext)) {
			IPLMDictionaryM1PathTypeSerializer m1 = new IPLMDictionaryM1PathTypeSerializer(itf);
			ret.add(m1);
		}
		return ret;
	}

	@Override
	public String getPublicResourceURI(Context iContext) throws MatrixException {
		return _relationClass.getPublicResourceURI(iContext);
	}

}
