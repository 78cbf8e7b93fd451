/*
 * Stand-in for the ENOVIA server's application framework (com.matrixone.apps.domain.util.EnoviaResourceBundle):
 * translations of the schema. They are read from the page objects of the store (the custom pages
 * emxFrameworkStringResource_<lang>_Custom.properties, and <bundle>_<lang>.properties for other bundles);
 * a missing translation gives the key itself, as the server does.
 */
package com.matrixone.apps.domain.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import matrix.db.Context;
import matrix.util.StringList;

public class EnoviaResourceBundle {
	private static final String FRAMEWORK = "emxFramework";

	private EnoviaResourceBundle() {
	}

	private static String pageLanguage(String language) {
		if (language == null || language.isEmpty())
			return "en";
		return language.equalsIgnoreCase("zh") || language.equalsIgnoreCase("zh-cn") ? "zh_CN" : language;
	}

	private static String lookup(Context context, String bundle, String language, String key) throws FrameworkException {
		String lang = pageLanguage(language);
		List<String> pages = FRAMEWORK.equals(bundle) ? List.of("emxFrameworkStringResource_" + lang + "_Custom.properties")
				: List.of(bundle + "_" + lang + ".properties", "emxFrameworkStringResource_" + lang + "_Custom.properties");
		for (String page : pages) {
			if (!page.equalsIgnoreCase(MqlUtil.mqlCommand(context, "list page $1", page)))
				continue;
			Properties translations = new Properties();
			try {
				translations.load(new StringReader(MqlUtil.mqlCommand(context, "print page $1 select content dump", page)));
			} catch (IOException e) {
				throw new FrameworkException(e);
			}
			String value = translations.getProperty(key);
			if (value != null)
				return value;
		}
		return key;
	}

	public static String getAdminI18NString(Context context, String adminKind, String name, String language)
			throws FrameworkException {
		String kind = "Relationship".equalsIgnoreCase(adminKind) ? "Relation" : adminKind;
		return lookup(context, FRAMEWORK, language, FRAMEWORK + "." + kind + "." + name);
	}

	public static String getTypeI18NString(Context context, String type, String language) throws FrameworkException {
		return getAdminI18NString(context, "Type", type, language);
	}

	public static String getAttributeI18NString(Context context, String attribute, String language)
			throws FrameworkException {
		return getAdminI18NString(context, "Attribute", attribute, language);
	}

	public static String getRangeI18NString(Context context, String attribute, String range, String language)
			throws FrameworkException {
		return getAdminI18NString(context, "Range", attribute + "." + range, language);
	}

	public static StringList getAttrRangeI18NStringList(Context context, String attribute, StringList ranges,
			String language) throws FrameworkException {
		StringList translations = new StringList();
		for (String range : ranges)
			translations.add(getRangeI18NString(context, attribute, range, language));
		return translations;
	}

	/** The translation of an admin object of that kind ("Attribute", "Relation", ...). */
	public static String getMXI18NString(Context context, String name, String typeName, String language, String kind)
			throws FrameworkException {
		return getAdminI18NString(context, kind, name, language);
	}

	public static String getProperty(Context context, String bundle, Locale locale, String key)
			throws FrameworkException {
		return lookup(context, bundle, locale == null ? "en" : locale.getLanguage(), key);
	}
}
