/*
 * Adapts a dictionary volatile to the serializable volatile interface by holding the wrapped
 * volatile and forwarding each getter to it. Only getProperties changes the data's shape: it walks
 * the volatile's property list and wraps each entry in an IPLMDictionaryM1PropertySerializer, so
 * callers get serializable views in the same order.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.m1.serializer;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPropertySerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryVolatileSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryM1VolatileSerializer implements IPLMDictionaryVolatileSerializableItf {
	
	/**
	 * The wrapped volatile is assigned only in the constructor, and every method reads through it,
	 * so the serializer keeps no data of its own.
	 */
	private IPLMDictionaryVolatileItf _volatile;
	
	/**
	 * The argument is stored as given, with no null check; a null volatile shows up as a
	 * NullPointerException on the first getter call.
	 */
	public IPLMDictionaryM1VolatileSerializer(IPLMDictionaryVolatileItf aVolatile) {
		this._volatile = aVolatile;
	}

	@Override
	public List<IPLMDictionaryPropertySerializableItf> getProperties(Context iContext) throws MatrixException {
		// A new list is built on each call, separate from the volatile's own list; an empty
		// property list gives an empty result.
		List<IPLMDictionaryPropertySerializableItf> lList = new ArrayList<IPLMDictionaryPropertySerializableItf>();
		for(IPLMDictionaryProperty iDicoProperty : this._volatile.getProperties(iContext)) {
			lList.add(new IPLMDictionaryM1PropertySerializer(iDicoProperty));
		}
		return lList;
	}

	@Override
	public String getAccessMode(Context iContext) throws MatrixException {
		return this._volatile.getAccessMode(iContext);
	}

	@Override
	public String getAccessor(Context iContext) throws MatrixException {
		return this._volatile.getAccessor(iContext);
	}

	@Override
	public String getName() {
		return this._volatile.getName();
	}

	@Override
	public String getPropertyValue(Context iContext, String key) throws MatrixException {
		return this._volatile.getPropertyValue(iContext, key);
	}

	@Override
	public String getTypeName(Context iContext) throws MatrixException {
		return this._volatile.getTypeName(iContext);
	}

	@Override
	public boolean isMultiValuated(Context iContext) throws MatrixException {
		return this._volatile.isMultiValuated(iContext);
	}
}
