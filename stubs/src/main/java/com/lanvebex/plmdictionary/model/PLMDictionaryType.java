/* Stand-in for the PLM dictionary runtime (com.lanvebex.plmdictionary.model.PLMDictionaryType): a <Class> of a .metadata package. */
package com.lanvebex.plmdictionary.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

import org.w3c.dom.Element;

public class PLMDictionaryType extends PLMDictionaryBaseClass {
	PLMDictionaryType(Element xml, PLMDictionaryModeler modeler) {
		super(xml, modeler);
	}

	/** Discipline="Yes" on the class. */
	public boolean isDiscipline() {
		return yes("Discipline");
	}

	/**
	 * The loaded extensions whose scopes (with those they inherit) name this type, or with inherited one of its
	 * super types. withBasic is not used: the files hold no basic extensions.
	 */
	public Collection<PLMDictionaryExtensionType> getExtensionTypes(Context context, boolean withBasic, boolean inherited) {
		List<PLMDictionaryExtensionType> extensions = new ArrayList<>();
		for (PLMDictionaryExtensionType extension : new ArrayList<>(PLMDictionary.getDictionary()._extensions.values())) {
			List<PLMDictionaryType> scopes = extension.getScopes(true);
			for (PLMDictionaryBaseClass type = this; type != null; type = inherited ? type.getSuperTypeImpl() : null)
				if (scopes.contains(type)) {
					extensions.add(extension);
					break;
				}
		}
		return extensions;
	}
}
