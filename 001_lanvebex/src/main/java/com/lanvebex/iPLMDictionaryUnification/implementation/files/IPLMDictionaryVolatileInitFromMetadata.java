/*
 * Adapts a metadata volatile attribute to the volatile interface by forwarding each query to the
 * wrapped object, ignoring the context argument. Two answers are reshaped on the way: the
 * dimension comes from the magnitude, and the full name loses its leading qualifier.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryVolatileItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryVolatile;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Implémentation de l'Interface IPLMDictionaryVolatileItf : dans cette classe on va implementer l'ensemble 
 * des methodes necessaire pour recuperer des informations dans le champs Metadata.
 *
 */
public class IPLMDictionaryVolatileInitFromMetadata implements IPLMDictionaryVolatileItf{

	private PLMDictionaryVolatile _metadataAttribute;

	public IPLMDictionaryVolatileInitFromMetadata(PLMDictionaryVolatile plmdv) {
		this._metadataAttribute = plmdv;
	}
	
	@Override
	public String getTypeName(Context context) throws MatrixException {
		return _metadataAttribute.getTypeName();
	}

	@Override
	public String getAccessMode(Context context) throws MatrixException {
		return _metadataAttribute.getAccessMode();
	}

	@Override
	public String getAccessor(Context context) throws MatrixException {
		return _metadataAttribute.getAccessor();
	}

	@Override
	public String getPropertyValue(Context context, String propertyName) throws MatrixException {
		return _metadataAttribute.getPropertyValue(propertyName);
	}

	/**
	 * Builds one property per name, re-reading each value by name from the wrapped attribute.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<IPLMDictionaryProperty> getProperties(Context context)
			throws MatrixException {
		List <IPLMDictionaryProperty> iplmdproperties = new ArrayList<IPLMDictionaryProperty>();
		for (String prop : (List<String>) (List) _metadataAttribute.getPropertiesNames()) {
			iplmdproperties.add(new IPLMDictionaryProperty(prop, _metadataAttribute.getPropertyValue(prop)));
		}
		return iplmdproperties;
	}

	@Override
	public String getName() {
		return _metadataAttribute.getName();
	}

	/**
	 * Drops everything up to and including the first dot: "Pkg.Attr" gives "Attr" and "A.B.C"
	 * gives "B.C". With no dot, indexOf is -1 and substring(0) returns the whole name.
	 */
	@Override
	public String getFullName(Context context) throws MatrixException {
		String fullName = _metadataAttribute.getFullName();
		int index =fullName.indexOf(".");
		return fullName.substring(index+1);
	}

	@Override
	public boolean fromFileDico() {
		return true;
	}

	/**
	 * The dimension is answered with the metadata magnitude as is, with no conversion.
	 */
	@Override
	public String getDimension(Context context) throws MatrixException {
		return this._metadataAttribute.getMagnitude();
	}

	@Override
	public boolean isMultiValuated(Context context) throws MatrixException {
		return this._metadataAttribute.isMultiValuated();
	}
}
