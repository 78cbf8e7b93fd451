/*
 * Maintains one translation page per language, named
 * emxFrameworkStringResource_<locale>_Custom.properties with an optional _odtUUID suffix, whose
 * content is Java properties text. UpdatePage and UpdatePages send each change through
 * UpgradeNlsPage, which loads the page if it exists, applies the key/value map, writes the page
 * back with an add or modify command, and then the caller clears the tenant UI cache.
 * newTransaction reads the pages first, collects per-language changes under keys from
 * computeNlsKey, and passes them to UpdatePages on commit. The enums map language codes to numeric
 * ids and to the forms used for properties pages and CATNls exports.
 */
package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicResourceItf;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.framework.ui.UICache;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IPLMDictionaryResourcesUpdater implements IPLMDictionaryPublicResourceItf{

    private static Logger      logger     = LoggerFactory.getLogger(IPLMDictionaryResourcesUpdater.class);

	/**
	 * Static and public, so it is shared by every instance; when non-null it is appended to every
	 * page name, and setting it redirects all later reads and writes to other pages.
	 */
	public static String                         _odtUUID               = null;

    /**
     * The Context is not kept; each method takes its own.
     */
    public IPLMDictionaryResourcesUpdater(Context context) {
    }

	/**
	 * Wraps the single pair in a map, so a null value removes the key from the page.
	 */
	public Properties UpdatePage(Context context, String key, String value, String locale) throws FrameworkException {
        HashMap<String, String> newTranslations = new HashMap<>();
        newTranslations.put(key, value);
        return this.UpdatePage(context, newTranslations, locale);
	}

	/**
	 * The returned Properties are the page content as written, new values included, because
	 * UpgradeNlsPage changes the loaded object in place. The tenant cache is cleared only after
	 * the write so the UI rereads the page.
	 */
	public Properties UpdatePage(Context context, Map<String, String> newProperties, String locale) throws FrameworkException{
        Properties oldTranslations = UpgradeNlsPage(context, newProperties, locale);
        UICache.clearTenantCache(context);
        return oldTranslations;
    }

	/**
	 * Pages are written one language at a time and the cache is cleared once at the end; an
	 * exception on one page ends the loop, leaving earlier pages written and the cache not
	 * cleared.
	 */
	@Override
	public Map<String, Properties> UpdatePages(Context context, Map<String, ? extends Map<String, String>> newTranslations) throws FrameworkException {
		Map<String, Properties> oldTranslations = new HashMap<>();
		for(Map.Entry<String, ? extends Map<String,String>> entry : newTranslations.entrySet()) {
			String language = entry.getKey();
			Map<String, String> newLanguagesTranslations = entry.getValue();
			Properties value = UpgradeNlsPage(context, newLanguagesTranslations, language);
			oldTranslations.put(language, value);
		}
		UICache.clearTenantCache(context);
		return oldTranslations;
	}

    static Properties UpgradeNlsPage(Context context,Map<String, String> newTranslations, String locale) throws FrameworkException {
        // "zh-cn" and "zh", in any case, become zh_CN so they reach the same page as
        // language.ZH_CN; other locales are used as given, e.g. "fr" gives
        // emxFrameworkStringResource_fr_Custom.properties.
        if (locale.equalsIgnoreCase("zh-cn") || locale.equalsIgnoreCase("zh"))
            locale = "zh_CN";
        String name = null;
        if (_odtUUID!=null)
            name ="emxFrameworkStringResource_" + locale + "_Custom.properties_"+_odtUUID;
        else
            name ="emxFrameworkStringResource_" + locale + "_Custom.properties";

        try {
            
            StringWriter oUTF8Writer = new StringWriter();
            Properties oldTranslations = new Properties();
            String modPropertyPage = "add page $1 content '$2';";
            // "list page" prints the name when the page exists; a case-insensitive match switches
            // to the modify command and loads the current content, otherwise the page will be
            // created with add. The writer is presized to 1.5 times the read length, e.g. 2000
            // characters gives 3000.
            String status = MqlUtil.mqlCommand(context,"list page $1",name);
            if ( status != null && name.equalsIgnoreCase(status.trim())) {
                modPropertyPage = "modify page $1 content '$2';";
                String prop = MqlUtil.mqlCommand(context, "print page $1 select content dump", name);
                if ( prop != null) {
                    oldTranslations.load( new StringReader(prop));
                    oUTF8Writer.getBuffer().ensureCapacity( prop.length()*3/2);
                }
            }
            // With a null or empty map nothing is written and the current content is returned;
            // newTransaction relies on this to read pages without changing them.
            if ( newTranslations==null || newTranslations.isEmpty()) return oldTranslations;
            StringBuilder comment = new StringBuilder();
            // Keys starting with '#' are not stored: their text, without the '#' and one trailing
            // line break, becomes a line of the header comment, e.g. "#generated\n" adds
            // "generated". Other keys are set, or removed when the value is null.
            newTranslations.forEach((k,v)->{
                if ( k.startsWith("#"))
                    comment.append(k.substring(1).replaceAll("\r?\n$", ""))
                    .append("\n");
                else if ( v!=null)
                    oldTranslations.setProperty(k, v);
                else
                    oldTranslations.remove(k);
            });

            // Properties.store writes the comment lines and a timestamp line before the escaped
            // entries; the result is passed as the content argument of the add or modify command.
            oldTranslations.store( oUTF8Writer, comment.toString());
            status = MqlUtil.mqlCommand(context, false, modPropertyPage, true, name, oUTF8Writer.toString());
            // Any non-blank output from the add or modify command is treated as an error.
            if ( status!=null && !status.isBlank()) throw new FrameworkException(status);
            return oldTranslations;
        } catch ( IOException e) {
            throw new FrameworkException(e);
        }
    }

    /**
     * Maps an element kind, ignoring case, to its framework key prefix, e.g. ("Relationship",
     * "Owns") gives "emxFramework.Relation.Owns"; an unknown kind gives null.
     */
    static String computeNlsKey(String kind, String name){
        return switch(kind.toLowerCase(Locale.ROOT)){
        case "package" -> "emxFramework.Package." + name;
        case "type", "class" -> "emxFramework.Type." + name;
        case "interface" -> "emxFramework.Interface." + name;
        case "relation", "relationship" -> "emxFramework.Relation." + name;
        case "attribute" -> "emxFramework.Attribute." + name;
        case "range" -> "emxFramework.Range." + name;
        default -> null;
        };
    }

    public void addTranslation(Context context, String propertyName, String elementType, Map<String, String> translations) throws FrameworkException{
		String key = computeNlsKey(elementType, propertyName);
    	for (String language : translations.keySet()){
    			String value = translations.get(language);
    			// One UpdatePage call per language, so each language writes its page and clears
    			// the tenant cache separately.
    			this.UpdatePage(context, key, value, language);
        	}
	}

    interface Transaction<STATE> {
        /**
         * Commit all nls page updates.
         * @param context
         * @return old translations on each nls page
         * @throws MatrixException
         */
        STATE commit(Context context) throws MatrixException;
        /**
         * Add property to the transaction. The nls page translations read when the transaction
         * was created are passed to the function to decide which modifications should be done
         * on the translations.
         * @param kindOfObject
         * @param element
         * @param translator : language, old_translations -> new_translation (if there is no new_translation the key is removed)
         * @return number of keys added to the transaction
         */
        int add(String kindOfObject, String element, BiFunction<String, String,String> translator);
        /** @return number of key to be added to nls pages */
        int size();
    }
    /**
     * Reads every listed language page once, at creation, through UpgradeNlsPage with an empty
     * map, so translators see that snapshot and not later changes. Only languages in iListNLS can
     * receive changes. commit returns an empty map and writes nothing when the updater or the
     * context is null.
     */
    static Transaction<Map<String, Properties>> newTransaction(Collection<String> iListNLS, Context iContext, IPLMDictionaryPublicResourceItf oResourceUpdater) throws FrameworkException {
        return new Transaction<Map<String,Properties>>() {
            final Map<String, Map<String, String>> newTranslations = new HashMap<>();
            final Map<String, Properties> oldTranslations = new HashMap<>();

            {
                for ( String lang: iListNLS) {
                    newTranslations.put(lang, new HashMap<>());
                    Properties p = IPLMDictionaryResourcesUpdater.UpgradeNlsPage(
                            iContext,
                            Collections.emptyMap(),
                            lang);
                    oldTranslations.put(lang, p);
                }
            }
            @Override
            public Map<String, Properties> commit(Context context) throws MatrixException {
                if ( oResourceUpdater==null || context==null) return Collections.emptyMap();
                return oResourceUpdater.UpdatePages(context, newTranslations);
            }
            @Override
            public int size() {
                // Counts pending keys across all languages, e.g. two keys for fr and one for de
                // give 3.
                return newTranslations.values().stream().collect( Collectors.summingInt( Map::size));
            }
            @Override
            public int add(String kindOfObject, String element, BiFunction<String, String, String> translator) {

                int count = 0;
                for ( Map.Entry<String,Map<String, String>> translation: newTranslations.entrySet()) {
                    try {
                        String lang = translation.getKey();
                        String nlsKey = computeNlsKey(kindOfObject, element);
                        // An unknown kind gives no key, so every language is skipped and add
                        // returns 0.
                        if ( nlsKey == null) continue;
                        String oldTranslation = oldTranslations.get(lang).getProperty(nlsKey);
                        String newTranslation = translator.apply(lang, oldTranslation);
                        // A non-null translation is queued only when it differs from the old one;
                        // a null translation queues a removal (a null value, which UpgradeNlsPage
                        // removes) only when the key existed. Example: old "Part" with new "Part"
                        // adds nothing, old "Part" with new null counts one removal.
                        if ( newTranslation!=null && !Objects.equals( oldTranslation, newTranslation)) {
                            translation.getValue().put(nlsKey, newTranslation);
                            count+=1;
                        }
                        if ( newTranslation==null && oldTranslation!=null) {
                            translation.getValue().put(nlsKey, newTranslation);
                            count+=1;
                        }
                    } catch ( NoSuchElementException e) {}
                }
                return count;
            }
        };
    }

    /** @brief IPLMDictionaryEnumeration languages */
    public static enum languages {
        EN( language.EN, 1 )
        , FR( language.FR, 2 )
        , DE( language.DE, 3 )
        , JA( language.JA, 4 )
        , IT( language.IT, 5 )
        , ES( language.ES, 6 )
        , ZH_CN( language.ZH_CN, 7 )
        ;

        /**
         * Numeric id used by toInt and fromInt; ids run 1 to 7 in declaration order, and fromInt
         * returns null for any other number, such as 0.
         */
        private int _value;

        private language _langage;

        private languages( language iLg, int iValue )
        {
            _value      = iValue;
            _langage    = iLg;
        }


        // Methode qui permet d'obtenir la chaine de caracteres a partir d'une valeur de l'enumeration
        @Override
        public String toString()
        {
            return _langage.toString();
        }


        // Methode qui permet d'obtenir la valeur associee a un attribut de l'enumeration a partir d'un int
        public int toInt()
        {
            return _value;
        }


        // Methode qui renvoie l'enumeration associe a une valeur numerique.
        public static languages fromInt(int iID)
        {
            for( languages a : values() )
            {
                if( a._value == iID )
                {
                    return a;
                }
            }

            return null;
        }
    }

    /**
     * Language codes as used in page names; ZH_CN is "zh_CN", the same form UpgradeNlsPage
     * produces from "zh" or "zh-cn".
     */
    public static enum language {
        EN( "en" )
        , FR( "fr" )
        , DE( "de" )
        , JA( "ja" )
        , IT( "it" )
        , ES( "es" )
        , ZH_CN( "zh_CN" ) ;

        private String _value;

        private language( String iValue )
        {
            _value      = iValue;
        }

        @Override
        public String toString()
        {
            return _value;
        }

        /**
         * Exact, case-sensitive match, so "FR" returns null.
         */
        public static language fromString(String iStr)
        {
            for( language a : values() )
            {
            	if( a._value.equals(iStr) )
                {
                    return a;
                }
            }

            return null;
        }
    }

    /**
     * Covers five languages only, with Chinese written "zh-cn"; fromString matches exactly, like
     * language.fromString.
     */
    public static enum languageForCATNLS {
        EN( "en" )
        , FR( "fr" )
        , DE( "de" )
        , JA( "ja" )
        , ZH_CN( "zh-cn" ) ;

        private String _value;

        private languageForCATNLS( String iValue )
        {
            _value      = iValue;
        }

        @Override
        public String toString()
        {
            return _value;
        }

        public static languageForCATNLS fromString(String iStr)
        {
            for( languageForCATNLS a : values() )
            {
            	if( a._value.equals(iStr) )
                {
                    return a;
                }
            }

            return null;
        }
    }

    /**
     * Built from the language enum alone, ignoring the Context: en, fr, de, ja, it, es, zh_CN.
     */
    public ArrayList<String> getExportPropertiesLanguages(Context iContext) throws Exception
    {
        String          oJSONArray = "";
    	ArrayList<String> oList = new ArrayList<>();
		for( language a : language.values() ) {
			oList.add(a.toString());
		}

        return oList;
    }

    /**
     * Built from languageForCATNLS alone: en, fr, de, ja, zh-cn.
     */
    public ArrayList<String> getExportCATNlsLanguages(Context iContext) throws Exception
    {
        String          oJSONArray = "";
    	ArrayList<String> oList = new ArrayList<>();
		for( languageForCATNLS a : languageForCATNLS.values() ) {
			oList.add(a.toString());
		}

        return oList;
    }

    /**
     * A listed code returns itself; anything else, including a different case such as "EN",
     * returns null.
     */
    public String getlanguageFromString(Context iContext, String iStrLanguage){
		language oLanguage = language.fromString(iStrLanguage);
		return oLanguage == null ? null : oLanguage.toString();
    }
}
