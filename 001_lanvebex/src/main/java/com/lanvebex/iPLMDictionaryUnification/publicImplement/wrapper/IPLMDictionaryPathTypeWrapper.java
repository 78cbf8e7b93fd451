/*
 * Adapts a public path type to the unification path type interface. It reuses entity behaviour
 * from IPLMDictionaryEntityWrapper and forwards extensibility and the admin description to the
 * same object, held as a typed field. Owner types and target names are answered with null and are
 * not taken from the wrapped path type.
 */
package com.lanvebex.iPLMDictionaryUnification.publicImplement.wrapper;

import com.lanvebex.iPLMDictionaryPublicItf.serializeItf.IPLMDictionaryPublicPathTypeSerializableItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.serializable.IPLMDictionaryPathTypeSerializableItf;

import matrix.db.Context;
import matrix.util.MatrixException;

public class IPLMDictionaryPathTypeWrapper extends IPLMDictionaryEntityWrapper implements IPLMDictionaryPathTypeSerializableItf {

	private IPLMDictionaryPublicPathTypeSerializableItf _pathType;

	public IPLMDictionaryPathTypeWrapper(IPLMDictionaryPublicPathTypeSerializableItf publicPathType) {
		super(publicPathType);
		_pathType = publicPathType;
	}

	public boolean isExtensible(Context context) throws MatrixException {
		return _pathType.isExtensible(context);
	}

	// Owner types are not provided through the wrapper
	@Override
	public String getOwnerTypes(Context context) throws MatrixException {
		return null;
	}

	// Target names are not provided through the wrapper
	@Override
	public String getTargetNames(Context context) throws MatrixException {
		return null;
	}

	@Override
	public String getUserDescription(Context context) throws MatrixException {
		// The user description is taken from the admin description, as in the class and interface
		// wrappers.
		return _pathType.getDescriptionFromAdmin(context);
	}

}
