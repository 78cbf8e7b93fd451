package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.plmdictionary.model.PLMDictionaryUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiFunction;

import matrix.db.Context;
import matrix.util.MatrixException;

/** Miscellaneous functions factorizing common use cases of MatrixOne API */
public interface IPLMDictionaryMatrixUtilities {

    /** @return context used to run MqlCommands and services */
    Context context();

    /** @return tenant of the context used */
    default String getTenant() {
        return context().getTenant();
    }   

    /**@param mqlCommand
     * @param iUseURLEncoding
     * @param args
     * @return result of the mql command execution
     * @throws FrameworkException
     * - if execution fails */
    default String mqlCommand( String mqlCommand, boolean iUseURLEncoding, String...args) throws FrameworkException {
        return MqlUtil.mqlCommand(context(), mqlCommand, iUseURLEncoding, args);
    }

    /** @param type
     * @param name
     * @param property
     * @return the value of the property on an administration object */
    default String getPropertyValueFromAdmin(String type, String name, String property) throws FrameworkException {
        // The property name is spliced into the "property[...].value" selectable, while type and
        // name go in as $1 and $2. "dump" returns only the raw value.
        return MqlUtil.mqlCommand(context(), false, "print $1 $2 select $3 dump;", false, new String[]{type, name, "property["+property+"].value"});
    }

    /**
     * Convert M1 date to a string date expressed in seconds.
     * @param iValue date in M1 format
     * @return date with value expressed in seconds. On error the original input date is returned.
     */
    default String convertM1DateToSeconds( String iValue) {
        // Preset to the input, so any exception from the conversion returns the value unchanged.
        String oValue = iValue;
        try {
            oValue = PLMDictionaryUtil.convertM1DateToSeconds(context(), iValue);
        }
        catch (Exception e){
            // ignore exception
        }
        return oValue;
    }

    /* Computes the new value of a page object entry from its previous value */
    @FunctionalInterface
    public interface PageObjectEntryMerger<U,T> {
        /**
         * previous is null when the key is not yet in the page, and newValue is null when the key
         * exists only in the page. Returning null removes the key.
         */
        U apply( String key, U previous, T newValue);
    }

    /** Merge new properties in a page object, the property values being JSON objects.
     * Existing value is parsed as JSON and passed to the merger with the new value for the property key.
     * Exception occurring when merging are relayed.
     * @param <T>
     * @param context
     * @param name of the page object to modify
     * @param iProperties to merge in the page content
     * @param valueMerger may be used to merge changes in existing properties, may be null (page is then left unchanged)
     * @return final M1 property list of the page object
     */
    static <T> Properties mergeJsonPageObject(Context context, String name, Map<String,T> iProperties, PageObjectEntryMerger<JsonObject,T> valueMerger) throws MatrixException {
        return mergePageObject(context, name, iProperties,
                valueMerger==null?null:
                (key,prop,val) -> {
                    // An absent property reaches the merger as a null JsonObject. An existing
                    // value that is not a JSON object makes readObject throw, and that exception
                    // propagates.
                    JsonObject jsonProp =
                            prop==null?null:
                            Json.createReader(new StringReader(prop)).readObject();
                    JsonObject jsonProp2 = valueMerger.apply(key, jsonProp, val);
                    // Passing null on makes mergePageObject remove the key.
                    if ( jsonProp2==null) return null;
                    // Only the initial buffer size: 1.5 times the old text, capped at 1024 chars.
                    // For example, a 400-char value starts at 600 and a new key starts at 1024.
                    StringWriter oJsonStringWriter = new StringWriter(Math.min(1024, prop==null?1024:prop.length()*3/2));
                    Json.createWriter(oJsonStringWriter).writeObject(jsonProp2);
                    return oJsonStringWriter.toString();
                });
    }

    /** Merge new properties in a page object.
     * Every property of the map and every other property already in the page is passed to the merger;
     * a null result removes the property.
     * Exception occurring when merging are relayed.
     * @param <T>
     * @param context
     * @param name of the page object to modify
     * @param iProperties to merge in the page content
     * @param valueMerger may be used to merge changes in existing properties, may be null (page is then left unchanged)
     * @return final M1 property list of the page object
     */
    static <T> Properties mergePageObject(Context context, String name, Map<String,T> iProperties, PageObjectEntryMerger<String,T> valueMerger) throws MatrixException {
        // A null map is handled as an empty one, so only the entries already in the page go
        // through the merger.
        if ( iProperties==null )
            return mergePageObject(context, name, Collections.<String,T>emptyMap(), valueMerger);
        return upgradePageObject(context, name, valueMerger==null?null:(p,comment) -> {
                    boolean modified = false;
                    // Records the keys handled by the first loop, so the second loop visits only
                    // page entries absent from the map.
                    Set<String>seenKeys = new HashSet<>();
                    for ( Map.Entry<String, T> entry: iProperties.entrySet()) {
                        seenKeys.add(entry.getKey());
                        String prop = p.getProperty(entry.getKey());
                        String newValue = valueMerger.apply(entry.getKey(), prop, entry.getValue());
                        if ( newValue == null ){
                            p.remove(entry.getKey());
                            modified = true;
                        } else if ( !newValue.equals(prop)){
                            p.setProperty(entry.getKey(), newValue);
                            modified = true;
                        }
                    }
                    // properties of the page that are not in the new properties map
                    for ( String key: p.stringPropertyNames()){
                        // add returns false for keys already merged in the first loop.
                        if ( !seenKeys.add(key)) continue;
                        String value = p.getProperty(key);
                        value = valueMerger.apply(key, value, null);
                        if ( value == null ){
                            p.remove(key);
                            modified = true;
                        }
                        else if ( !value.equals(p.getProperty(key))) {
                            p.setProperty(key, value);
                            modified = true;
                        }
                    }
                    // null tells upgradePageObject that nothing changed, so the page is not
                    // rewritten.
                    return modified?p:null;
                });
    }

    /** Run a transformation on the content of a page object
     * @param context
     * @param name of the page object
     * @param upgrade
     * @return the transformed PageObject values, or the current values if upgrade is null or returns null */
    static Properties upgradePageObject(Context context, String name, BiFunction<Properties,StringBuilder,Properties> upgrade) throws MatrixException {
        try {
            StringWriter oUTF8Writer = new StringWriter();
            Properties p = new Properties();
            // Defaults to creating the page. It switches to modify only when "list page" echoes
            // this exact name, ignoring case.
            String modPropertyPage = "add page $1 content '$2';";
            String status = MqlUtil.mqlCommand(context,"list page $1",name);
            if ( status != null && name.equalsIgnoreCase(status.trim())) {
                modPropertyPage = "modify page $1 content '$2';";
                String prop = MqlUtil.mqlCommand(context, "print page $1 select content dump", name);
                if ( prop != null) {
                    p.load( new StringReader(prop));
                    // Only a capacity hint for the text written by store.
                    oUTF8Writer.getBuffer().ensureCapacity( prop.length()*3/2);
                }
            }
            if ( upgrade==null) return p;
            StringBuilder comment = new StringBuilder();            
            Properties upgraded = upgrade==null?null:upgrade.apply(p, comment);
            // A null result skips the write and returns the content as read.
            if ( upgraded==null) return p;

            // store writes the comment text as '#' header lines plus a date line, ahead of the
            // entries.
            upgraded.store( oUTF8Writer, comment.toString());
            // The full page text is passed as the $2 argument instead of being concatenated into
            // the command.
            MqlUtil.mqlCommand(context, false, modPropertyPage, true, name, oUTF8Writer.toString());
            return upgraded;
        } catch ( IOException e) {
            // IOException from load or store is rethrown as FrameworkException, so callers only
            // handle the declared MatrixException.
            throw new FrameworkException(e);
        }
    }   

}
