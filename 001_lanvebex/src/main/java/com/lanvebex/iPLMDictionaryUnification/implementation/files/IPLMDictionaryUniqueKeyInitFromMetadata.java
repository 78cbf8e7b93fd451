/*
 * Adapts a metadata unique key to the unique-key interface and pairs it with a dictionary. The
 * dictionary resolves the key's owning class, interface or relation class by name. Properties and
 * key items are read directly from the wrapped key, and the only state held is the two references
 * set at construction.
 */
package com.lanvebex.iPLMDictionaryUnification.implementation.files;

import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryProperty;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryAttributeItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryInterfaceItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryRelationClassItf;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryUniqueKeyItf;
import com.lanvebex.plmdictionary.model.PLMDictionaryUK;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Implémentation de l'Interface IPLMDictionaryUniqueKeyItf : dans cette classe on va implementer l'ensemble 
 * des methodes necessaire pour recuperer des informations dans le champs Metadata.
 *
 */
public class IPLMDictionaryUniqueKeyInitFromMetadata  implements IPLMDictionaryUniqueKeyItf{

	private PLMDictionaryUK _uk;
	private IPLMDictionaryItf _dico;

	public IPLMDictionaryUniqueKeyInitFromMetadata(IPLMDictionaryItf dico,PLMDictionaryUK uk) {
		this._uk = uk;
		this._dico=dico;
	}

	/**
	 * The context is not used; the lookup is by name on the key alone.
	 */
	public String getPropertyValue(Context context, String propertyName) throws MatrixException {
		return this._uk.getPropertyValue(propertyName);
	}

	/**
	 * Creates one IPLMDictionaryProperty per property name, in the order getPropertiesNames yields
	 * them, fetching each value again by name.
	 */
	@SuppressWarnings("unchecked")
	public List<IPLMDictionaryProperty> getProperties(Context context) throws MatrixException {
		List<IPLMDictionaryProperty> iplmdictpropertyList = new ArrayList<IPLMDictionaryProperty>();
		for (String property : (List<String>) (List) _uk.getPropertiesNames()){
			IPLMDictionaryProperty iplmdictproperty = new IPLMDictionaryProperty(property, this._uk.getPropertyValue(property));
			iplmdictpropertyList.add(iplmdictproperty);
		}
		return iplmdictpropertyList;
	}

	/**
	 * The key items are the key's attribute names, as the underlying key returns them.
	 */
	public List<String> getUniqueKeyItems(Context context) throws MatrixException {
		return _uk.getAttributes();
	}

	@Override
	public boolean isEnabled(Context context) throws MatrixException {
		return true;
	}
	@Override
	public boolean isGlobal(Context context) throws MatrixException {
		//TODO savoir ce que regarde Metadata
		return false;
	}
	@Override
	public String getName() {
		return _uk.getName();
	}

	public void dumpAsXML(Context context, Writer writer) throws MatrixException, IOException {

	}

	/**
	 * Resolves the owner through the dictionary by the owner's name, so a type owner is needed: if
	 * getTypeImpl() returns null, calling getName on it throws NullPointerException. getInterface
	 * and getRelationshipType depend in the same way on an extension and on a relation type.
	 */
	@Override
	public IPLMDictionaryClassItf getClass(Context context) throws MatrixException {
		return _dico.getClass(context, _uk.getTypeImpl().getName());
	}

	@Override
	public IPLMDictionaryInterfaceItf getInterface(Context context) throws MatrixException {
		return _dico.getInterface(context, _uk.getExtensionImpl().getName());
	}

	@Override
	public IPLMDictionaryRelationClassItf getRelationshipType(Context context) throws MatrixException {
		return _dico.getRelationClass(context, _uk.getRelationTypeImpl().getName());
	}

	@Override
	public boolean fromFileDico() {
		return true;
	}

	/**
	 * Returns a fresh empty list on each call, so callers may add to it without touching shared
	 * state.
	 */
	@Override
	public List<IPLMDictionaryAttributeItf> getConstrainedAttributes(Context context) throws MatrixException {
		List<IPLMDictionaryAttributeItf> ret = new ArrayList<IPLMDictionaryAttributeItf>();
		return ret;
	}
}
