/*
 * Adapts a public dictionary class to the unification class interface. It inherits entity-level
 * behaviour from IPLMDictionaryEntityWrapper and forwards class-specific queries to the same
 * object. The constructor hands one object to both the superclass and the local field, so both
 * views read the same underlying class. Path types are rewrapped as IPLMDictionaryPathTypeWrapper,
 * and the user description is read from the admin description.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicClassSerializableItf;
import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryClassSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryClassWrapper extends IPLMDictionaryEntityWrapper implements IPLMDictionaryClassSerializableItf {

	/**
	 * Typed reference to the object also given to the superclass, kept so that class-only methods
	 * can be called without casting.
	 */
	private IPLMDictionaryPublicClassSerializableItf _class;

	public IPLMDictionaryClassWrapper(IPLMDictionaryPublicClassSerializableItf clazz) {
		super(clazz);
		_class = clazz;
	}

	@Override
	public boolean isExtensible(Context context) throws MatrixException {
		return _class.isExtensible(context);
	}

	@Override
	public boolean isExtensibleDeclared(Context context) throws MatrixException {
		return _class.isExtensibleDeclared(context);
	}

	@Override
	public String getUserDescription(Context context) throws MatrixException {
		return _class.getDescriptionFromAdmin(context);
	}

	@Override
	public List<IPLMDictionaryPathTypeSerializableItf> getPathTypes(Context context) throws MatrixException {
		// A null path type list yields a new empty list. Otherwise each public path type is
		// wrapped in order, so the result has the same size as the source.
		List<IPLMDictionaryPathTypeSerializableItf> pathTypes = new ArrayList<>();
		List<IPLMDictionaryPublicPathTypeSerializableItf> publicPathTypes = _class.getPathTypes(context);
		if (publicPathTypes == null) {
			return pathTypes;
		}

		for (IPLMDictionaryPublicPathTypeSerializableItf publicPathType : publicPathTypes) {
			pathTypes.add(new IPLMDictionaryPathTypeWrapper(publicPathType));
		}

		return pathTypes;
	}

	@Override
	public boolean isLowObjectCount(Context context, boolean forCPDM) throws MatrixException {
		return _class.isLowObjectCount(context, forCPDM);
	}

	@Override
	public String getPublicResourceURI(Context context) throws MatrixException {
		return _class.getPublicResourceURI(context);
	}

}
