package com.lanvebex.iPLMDictionary.core.implementation;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreObjectItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCorePropertyItf;
import com.lanvebex.iPLMDictionaryUnification.IPLMDictionaryHelper;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryElementItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class defines a implementation of an object of IPLMDictionary, implementing <b>IPLMDictionaryCoreObjectItf</b>,
 * it delegates object's interface requests to the <b>IPLMDictionaryElementItf</b> wrapped class
 * 
 */
public class IPLMDictionaryCoreObjectImpl implements IPLMDictionaryCoreObjectItf {

	/**
	 * The one wrapped element. Subclasses keep typed references to this same object, and it is
	 * never reassigned after construction.
	 */
	private IPLMDictionaryElementItf _object;
	
	/**
	 * construct an objet wrapping the given IPLMDictionaryElementItf one
	 * @param element : the wrapped object
	 */
	public IPLMDictionaryCoreObjectImpl(IPLMDictionaryElementItf element) {
		// The element must be non-null, since every method dereferences it without a check.
		_object = element;
	}
	
	/**
	 * @return the name of the object.
	 */
	public String getName() {
		return _object.getName();	
	}
	
	/**
	 * @param context : current context
	 * @return the set of properties of the object.
	 * @throws MatrixException
	 */
	public List<IPLMDictionaryCorePropertyItf> getProperties(Context context)
			throws MatrixException {
		return IPLMDictionaryHelper.wrap(IPLMDictionaryCorePropertyItf.class, _object.getProperties(context));
	}
	
	/**
	 * Returns the value of a specific named property.
	 * 
	 * @param context :current context
	 * 
	 * @param name is name of the property we want to get the value (ex: app.AnyProperty, AnyStringProperty, app.global.Active )
	 * 
	 * @return String - the value of the requested property name. 
	 * @throws MatrixException
	 */
	public String getPropertyValue(Context context, String name)
			throws MatrixException {
		// supportsOperation in the entity wrapper reads properties from the wrapped entities
		// directly, not through this method.
		return _object.getPropertyValue(context,  name);
	}
	
	/**
	 * @return true if the object comes from the file dictionary.
	 */
	public boolean fromFileDico() {
		return _object.fromFileDico();
	}
}
