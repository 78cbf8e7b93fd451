/*
 * Rewrites the keys and some string values of a JSON document using a JSON-LD style context file.
 * The input is streamed through a Jakarta JSON parser and rebuilt with builders. expand loads the
 * context and hands the parser to parseJsonObject, which recurses once per nested object and
 * tracks nested arrays on a stack. Keys are mapped through the context only when compact is true.
 * String values are mapped only under keys the context marks with "@type": "@vocab". Every helper
 * reads the same context object and none changes it.
 */
package com.lanvebex.iPLMDictionaryUnification.util;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;

public class JsonLdUtil {

    /**
     * The parser is advanced once here so that START_OBJECT is consumed before parseJsonObject
     * takes over and reads up to the matching END_OBJECT.
     */
    public static String expand(String contextPath, String json, boolean compact) throws IOException {
        JsonObject context = parseContext(contextPath);
        JsonBuilderFactory factory = Json.createBuilderFactory(null);
        JsonObjectBuilder builder = null;
        StringReader io = new StringReader(json);

        JsonParser parser = Json.createParser(io);

        // Only a JSON object at the top level is parsed
        if(parser.hasNext() && parser.next() ==
                JsonParser.Event.START_OBJECT) {
            // parse object recursively, depositing the key-values in the builder
            builder = factory.createObjectBuilder();

            parseJsonObject(context, parser, factory, builder, compact);
        }

        String result = builder.build().toString();

        io.close();
        parser.close();

        return result;
    }

    /**
     * Reads events until the END_OBJECT closing this scope. A recursive call therefore returns
     * with the parser just past the nested object, and the caller's loop resumes with the next key
     * or element.
     */
    private static void parseJsonObject(JsonObject context, JsonParser parser, JsonBuilderFactory factory, JsonObjectBuilder builder, boolean compact){
        JsonParser.Event event;
        JsonArrayBuilder arrayBuilder = null;
        // Holds enclosing array builders while a nested array is open. arrayBuilder is the
        // innermost open array, or null when values belong directly to the object.
        Deque<JsonArrayBuilder> outerArrays = new ArrayDeque<>();
        // Array elements, including strings passed to expandValue, are handled with the key that
        // preceded the array.
        String currentKey = null;


        //while we are not done with current object scope...
        while(parser.hasNext() && (event = parser.next()) != JsonParser.Event.END_OBJECT){
            switch(event){

                //plain json values, add them straight into the builder
                case VALUE_FALSE:
                    if (arrayBuilder != null)
                        arrayBuilder.add(false);
                    else
                        builder.add(expandKey(context, currentKey, compact), false);
                    break;

                case VALUE_STRING:
                    String stringContent = parser.getString();

                    if (arrayBuilder != null)
                        arrayBuilder.add(expandValue(context, currentKey, stringContent));
                    else
                        builder.add(expandKey(context, currentKey, compact), expandValue(context, currentKey, stringContent));
                    break;

                case VALUE_NUMBER:
                    BigDecimal numberContent = parser.getBigDecimal();
                    if(arrayBuilder != null)
                        arrayBuilder.add(numberContent);
                    else
                        builder.add(expandKey(context, currentKey, compact), numberContent);
                    break;

                case VALUE_TRUE:
                    if (arrayBuilder != null)
                        arrayBuilder.add(true);
                    else
                        builder.add(expandKey(context, currentKey, compact), true);
                    break;

                case KEY_NAME:
                    //set current key name
                    currentKey = parser.getString();
                    break;

                case START_ARRAY:
                    //create an array and fill it till the END_ARRAY
                    if (arrayBuilder != null)
                        outerArrays.push(arrayBuilder);
                    arrayBuilder = factory.createArrayBuilder();
                    break;

                case END_ARRAY:
                    // add array to current JsonObjectBuilder
                    // and set to ready for next array
                    if (!outerArrays.isEmpty()) {
                        // For [[1,2],3], the inner array ends here and is appended to its restored
                        // parent. That parent later receives 3 and is added under the key at the
                        // outer END_ARRAY.
                        JsonArrayBuilder innerArray = arrayBuilder;
                        arrayBuilder = outerArrays.pop();
                        arrayBuilder.add(innerArray);
                        break;
                    }
                    builder.add(expandKey(context, currentKey, compact), arrayBuilder);
                    arrayBuilder = null;
                    break;

                case VALUE_NULL:
                    if(arrayBuilder != null)
                        arrayBuilder.addNull();
                    else
                        builder.addNull(expandKey(context, currentKey, compact));
                    break;

                case START_OBJECT:
                    // this should generate another JsonObject
                    JsonObjectBuilder subObjectBuilder = factory.createObjectBuilder();
                    // The sub-object gets a fresh builder but shares the parser and context, so
                    // its keys follow the same rules.
                    parseJsonObject(context, parser, factory, subObjectBuilder, compact);

                    // add the subobject to the object builder
                    if(arrayBuilder != null) {
                        arrayBuilder.add(subObjectBuilder);
                    }
                    else {
                        builder.add(expandKey(context, currentKey, compact), subObjectBuilder);
                    }

                    break;
            }
        }
    }

    private static String expandKey(JsonObject context, String currentKey, boolean compact) {
        if(compact) {
            return expandTerm(context, currentKey);
        } else {
            return currentKey;
        }
    }

    private static String expandTerm(JsonObject context, String term) {
        if(context.containsKey(term)) {
            JsonValue t = context.get(term);

            if (!(t instanceof JsonObject)) {
                return context.getString(term);
            } else if(((JsonObject)t).containsKey("@id")) {
                return ((JsonObject)t).getString("@id");
            }
        }

        return term;
    }

    private static String expandValue(JsonObject context, String currentKey, String stringContent) {
        if(hasVocabValues(context, currentKey)) {
            return expandTerm(context, stringContent);
        } else {
            return stringContent;
        }
    }

    private static boolean hasVocabValues(JsonObject context, String currentKey) {
        if(context.containsKey(currentKey)) {
            JsonValue t = context.get(currentKey);


            if(t instanceof JsonObject && ((JsonObject)t).containsKey("@type")) {
                return ((JsonObject)t).getString("@type").equals("@vocab");
            }

        }

        return false;
    }



    /**
     * The file must hold one JSON object at top level.
     */
    private static JsonObject parseContext(String path) throws IOException {
        InputStream fis = new FileInputStream(path);
        JsonReader jsonReader = Json.createReader(fis);

        JsonObject context = jsonReader.readObject();

        jsonReader.close();
        fis.close();

        return context;
    }
}
