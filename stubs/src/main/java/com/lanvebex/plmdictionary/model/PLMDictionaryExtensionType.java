/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryExtensionType): an <Extension> or <CustomerExtension> of a .metadata package. */
package com.lanvebex.plmdictionary.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.w3c.dom.Element;

public class PLMDictionaryExtensionType extends PLMDictionaryBaseClass {
	private boolean _automatic;

	PLMDictionaryExtensionType(Element xml, PLMDictionaryModeler modeler) {
		super(xml, modeler);
	}

	@Override
	Map<String, ? extends PLMDictionaryBaseClass> kind() {
		return PLMDictionary.getDictionary()._extensions;
	}

	/** The loaded classes and relation classes named by ScopeNames; with inherited, those of the super extension when it names none. */
	public List<PLMDictionaryType> getScopes(boolean inherited) {
		List<PLMDictionaryType> scopes = new ArrayList<>();
		PLMDictionary dictionary = PLMDictionary.getDictionary();
		for (String name : list("ScopeNames")) {
			PLMDictionaryType scope = dictionary._classes.containsKey(name) ? dictionary._classes.get(name) : dictionary._relations.get(name);
			if (scope != null && !scopes.contains(scope))
				scopes.add(scope);
		}
		PLMDictionaryExtensionType superType = (PLMDictionaryExtensionType) getSuperTypeImpl();
		return inherited && superType != null && list("ScopeNames").isEmpty() ? superType.getScopes(true) : scopes;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<PLMDictionaryExtensionType> getSubExtensionTypes(boolean recurse) {
		return (List) subTypes(recurse);
	}

	public List<PLMDictionaryExtensionType> getSubExtensionTypes(Context context, boolean recurse) {
		return getSubExtensionTypes(recurse);
	}

	public String getPropertyValue(Context context, String name) {
		return getPropertyValue(name);
	}

	public String getCustomerExposition(Context context) {
		return getCustomerExposition();
	}

	public void setAutomaticDeploymentInterface() {
		_automatic = true;
	}

	/** Set by setAutomaticDeploymentInterface, or property Automatic="Yes". */
	public boolean isAutomaticDeploymentInterface(Context context) {
		return _automatic || "Yes".equals(getPropertyValue("Automatic"));
	}

	public boolean isCustoType(Context context) {
		return isCustoType();
	}

	public PLMDictionaryModeler getModelerImpl() {
		return _modeler;
	}
}
