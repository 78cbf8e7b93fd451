package com.lanvebex.iPLMDictionaryPublicItf;

import com.matrixone.apps.domain.util.FrameworkException;

import java.util.Map;
import java.util.Properties;

import matrix.db.Context;

/** Updates the NLS resource pages of the dictionary. */
public interface IPLMDictionaryPublicResourceItf {

	/** Writes the translations (language to key/value) and returns the previous ones by language. */
	public Map<String, Properties> UpdatePages(Context context, Map<String, ? extends Map<String, String>> newTranslations) throws FrameworkException;
}
