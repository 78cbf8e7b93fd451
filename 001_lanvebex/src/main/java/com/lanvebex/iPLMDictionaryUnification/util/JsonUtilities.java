package com.lanvebex.iPLMDictionaryUnification.util;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;
import jakarta.json.spi.JsonProvider;
import jakarta.json.stream.JsonGenerator;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceConfigurationError;

/**
 * JSON utilities
 */
public interface JsonUtilities {

    /**
     * @return the default implementation of JsonProvider
     */
    static JsonProvider jsonProvider() {
        // Uses the provider found through the standard service lookup. A broken or missing service
        // configuration falls back to Johnzon.
        try {
            return JsonProvider.provider();
        } catch (ServiceConfigurationError error) {
            // Johnzon is loaded by name through the context class loader, so it only has to be
            // visible at run time. Any reflection failure becomes an AssertionError rather than a
            // checked exception, because no JSON support is left to use.
            try {
                // Try to load the Johnzon implementation
                return (JsonProvider) Thread.currentThread()
                                            .getContextClassLoader()
                                            .loadClass("org.apache.johnzon.core.JsonProviderImpl")
                                            .getDeclaredConstructor()
                                            .newInstance();
            } catch (InvocationTargetException | IllegalAccessException | SecurityException | NoSuchMethodException | IllegalArgumentException | InstantiationException | ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Duplicates the JSON Object Builder calls over many JSON builders
     *
     * @param jobs
     *            JSON Object Builders
     * @return a JsonObjectBuilder
     */
    static JsonObjectBuilder duplicate(final JsonObjectBuilder... jobs) {
        return new JsonObjectBuilder() {

            @Override
            public JsonObject build() {
                // Only the first builder's result is returned; the others just receive the same
                // calls. With no builders, building throws ArrayIndexOutOfBoundsException.
                return jobs[0].build();
            }

            @Override
            public JsonObjectBuilder addNull(String name) {
                for (JsonObjectBuilder job : jobs) {
                    job.addNull(name);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, JsonArrayBuilder builder) {
                // The nested builder is built once, and that one value goes to every target, so
                // each copy gets equal content.
                JsonArray value = builder.build();
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, JsonObjectBuilder builder) {
                JsonObject value = builder.build();
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, boolean value) {
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, double value) {
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, long value) {
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, int value) {
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, BigDecimal value) {
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, BigInteger value) {
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, String value) {
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }

            @Override
            public JsonObjectBuilder add(String name, JsonValue value) {
                for (JsonObjectBuilder job : jobs) {
                    job.add(name, value);
                }
                return this;
            }
        };
    }

    /**
     * Duplicates the JSON Array Builder calls over many JSON builders
     *
     * @param jabs
     *            JSON Array Builders
     * @return a JsonArrayBuilder
     */
    static JsonArrayBuilder duplicate(final JsonArrayBuilder... jabs) {
        return new JsonArrayBuilder() {

            @Override
            public JsonArrayBuilder add(JsonValue value) {
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArrayBuilder add(String value) {
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArrayBuilder add(BigDecimal value) {
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArrayBuilder add(BigInteger value) {
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArrayBuilder add(int value) {
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArrayBuilder add(long value) {
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArrayBuilder add(double value) {
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArrayBuilder add(boolean value) {
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArrayBuilder addNull() {
                for (JsonArrayBuilder jab : jabs) {
                    jab.addNull();
                }
                return this;
            }

            @Override
            public JsonArrayBuilder add(JsonObjectBuilder builder) {
                JsonObject value = builder.build();
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArrayBuilder add(JsonArrayBuilder builder) {
                JsonArray value = builder.build();
                for (JsonArrayBuilder jab : jabs) {
                    jab.add(value);
                }
                return this;
            }

            @Override
            public JsonArray build() {
                // Only the first builder's result is returned, as in the object variant. An empty
                // builder list fails here.
                return jabs[0].build();
            }
        };
    }

    /**
     * Creates a JsonArrayBuilder containing values from the given JSON values
     *
     * @param values
     *            array of JSON values
     * @return a JsonArrayBuilder
     */
    static JsonArrayBuilder newArray(JsonValue... values) {
        // A null provider makes the builder come from the static Json factory.
        return newArray(null, values);
    }

    /**
     * Creates a JsonObjectBuilder containing values from the given JSON values
     *
     * @param values
     *            array of JSON values
     * @return a JsonObjectBuilder
     */
    static JsonObjectBuilder newObject(JsonValue... values) {
        return newObject(null, values);
    }

    /**
     * @return an empty array
     */
    static JsonArray emptyArray() {
        return emptyArray(null);
    }

    /**
     * @return an empty object
     */
    static JsonObject emptyObject() {
        return emptyObject(null);
    }

    /**
     * @param provider
     *            JSON provider
     * @return an empty array
     */
    static JsonArray emptyArray(JsonProvider provider) {
        // A null provider selects the static Json factory. Otherwise the given provider builds the
        // value.
        return provider == null ? Json.createArrayBuilder().build()
                : provider.createArrayBuilder().build();
    }

    /**
     * @param provider
     *            JSON provider
     * @return an empty object
     */
    static JsonObject emptyObject(JsonProvider provider) {
        return provider == null ? Json.createObjectBuilder().build()
                : provider.createObjectBuilder().build();
    }

    /**
     * Creates a JsonObjectBuilder containing values from the given JSON values
     *
     * @param provider
     *            JSON provider
     * @param values
     *            array of JSON values
     * @return a JsonObjectBuilder
     */
    static JsonObjectBuilder newObject(JsonProvider provider, JsonValue... values) {
        JsonObjectBuilder result = provider == null ? Json.createObjectBuilder()
                : provider.createObjectBuilder();
        // Entries are merged in order. A later object replaces an earlier value under the same
        // name. Non-object entries are ignored. Entries must not be null, unlike in the getJson*
        // lookups.
        for (JsonValue value : values) {
            if (value.getValueType() == JsonValue.ValueType.OBJECT) {
                ((JsonObject) value).forEach(result::add);
            }
        }
        return result;
    }

    /**
     * Creates a JsonArrayBuilder containing values from the given JSON values
     *
     * @param provider
     *            JSON provider
     * @param values
     *            array of JSON values
     * @return a JsonArrayBuilder
     */
    static JsonArrayBuilder newArray(JsonProvider provider, JsonValue... values) {
        JsonArrayBuilder result = provider == null ? Json.createArrayBuilder()
                : provider.createArrayBuilder();
        // Arrays are concatenated in the given order. For example, [1,2] and [3] give [1,2,3].
        // Non-array entries are ignored, and null entries are not allowed.
        for (JsonValue value : values) {
            if (value.getValueType() == JsonValue.ValueType.ARRAY) {
                ((JsonArray) value).forEach(result::add);
            }
        }
        return result;
    }

    /**
     * Selects the first matching property value of a dedicated type, from all given JSON values
     *
     * @param name
     *            the property name whose value is a JSON array
     * @param defaultValue
     *            the default value when not found
     * @param values
     *            array of JSON values
     * @return a JsonArray element
     */
    static JsonArray getJsonArray(String name, JsonArray defaultValue, JsonValue... values) {
        // Inputs are searched in order and the first usable match wins, so earlier values take
        // priority. Null and non-object inputs are skipped. A property of the wrong type is
        // ignored rather than rejected.
        for (JsonValue inputValue : values) {
            if (inputValue != null && inputValue.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonValue value = ((JsonObject) inputValue).get(name);
                if (value != null) {
                    switch (value.getValueType()) {
                        case ARRAY:
                            return (JsonArray) value;
                        case STRING:
                            // A string property may hold serialized JSON. If it cannot be read,
                            // control falls through to the default branch, and the search moves to
                            // the next input instead of failing.
                            try {
                                String json = ((JsonString) value).getString();
                                return Json.createReader(new StringReader(json)).readArray();
                            } catch (JsonException ignored) {
                            }
                        default:
                            continue;
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * Selects the first matching property value of a dedicated type, from all given JSON values
     *
     * @param name
     *            the property name whose value is a JSON object
     * @param defaultValue
     *            the default value when not found
     * @param values
     *            array of JSON values
     * @return a JsonObject element
     */
    static JsonObject getJsonObject(String name, JsonObject defaultValue, JsonValue... values) {
        for (JsonValue inputValue : values) {
            if (inputValue != null && inputValue.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonValue value = ((JsonObject) inputValue).get(name);
                if (value != null) {
                    switch (value.getValueType()) {
                        case OBJECT:
                            return (JsonObject) value;
                        case STRING:
                            // Same fallback as for arrays: unreadable JSON text in a string means
                            // this input is skipped.
                            try {
                                String json = ((JsonString) value).getString();
                                return Json.createReader(new StringReader(json)).readObject();
                            } catch (JsonException ignored) {
                            }
                        default:
                            continue;
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * Selects the first matching property value of a dedicated type, from all given JSON values
     *
     * @param name
     *            the property name whose value is a JSON string
     * @param defaultValue
     *            the default value when not found
     * @param values
     *            array of JSON values
     * @return a String element
     */
    static String getJsonString(String name, String defaultValue, JsonValue... values) {
        for (JsonValue inputValue : values) {
            if (inputValue != null && inputValue.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonValue value = ((JsonObject) inputValue).get(name);
                if (value != null) {
                    switch (value.getValueType()) {
                        case STRING:
                            return ((JsonString) value).getString();
                        // Booleans are rendered as "Yes"/"No", which getJsonBoolean reads back as
                        // true/false.
                        case TRUE:
                            return "Yes";
                        case FALSE:
                            return "No";
                        case NUMBER:
                            // Integral numbers print without a fraction and others as a double.
                            // For example, 42 gives "42" and 1.5 gives "1.5". A value written as
                            // 3.0 is not integral, so it gives "3.0".
                            return ((JsonNumber) value).isIntegral()
                                    ? Long.toString(((JsonNumber) value).longValue())
                                    : Double.toString(((JsonNumber) value).doubleValue());
                        default:
                            continue;
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * Selects the first matching property value of a dedicated type, from all given JSON values
     *
     * @param name
     *            the property name whose value is a JSON number
     * @param defaultValue
     *            the default value when not found
     * @param values
     *            array of JSON values
     * @return an int element
     */
    static Integer getJsonInteger(String name, Integer defaultValue, JsonValue... values) {
        for (JsonValue inputValue : values) {
            if (inputValue != null && inputValue.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonValue value = ((JsonObject) inputValue).get(name);
                if (value != null) {
                    switch (value.getValueType()) {
                        case NUMBER:
                            // A non-integral number is narrowed by JsonNumber.intValue, so 2.7
                            // gives 2.
                            return ((JsonNumber) value).intValue();
                        case STRING:
                            // Integer.parseInt rejects text like "2.5" or " 7". On failure this
                            // input is skipped.
                            try {
                                return Integer
                                        .parseInt(((JsonString) value).getString());
                            } catch (NumberFormatException ignored) {
                            }
                        default:
                            continue;
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * Selects the first matching property value of a dedicated type, from all given JSON values
     *
     * @param name
     *            the property name whose value is a JSON number
     * @param defaultValue
     *            the default value when not found
     * @param values
     *            array of JSON values
     * @return a long element
     */
    static Long getJsonLong(String name, Long defaultValue, JsonValue... values) {
        for (JsonValue inputValue : values) {
            if (inputValue != null && inputValue.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonValue value = ((JsonObject) inputValue).get(name);
                if (value != null) {
                    switch (value.getValueType()) {
                        case NUMBER:
                            // As with integers, a fractional number is narrowed, and an unparsable
                            // string skips this input.
                            return ((JsonNumber) value).longValue();
                        case STRING:
                            try {
                                return Long.parseLong(((JsonString) value).getString());
                            } catch (NumberFormatException ignored) {
                            }
                        default:
                            continue;
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * Selects the first matching property value of a dedicated type, from all given JSON values
     *
     * @param name
     *            the property name whose value is a JSON boolean
     * @param defaultValue
     *            the default value when not found
     * @param values
     *            array of JSON values
     * @return a boolean element
     */
    static Boolean getJsonBoolean(String name, Boolean defaultValue, JsonValue... values) {
        for (JsonValue inputValue : values) {
            if (inputValue != null && inputValue.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonValue value = ((JsonObject) inputValue).get(name);
                if (value != null) {
                    switch (value.getValueType()) {
                        case TRUE:
                            return Boolean.TRUE;
                        case FALSE:
                            return Boolean.FALSE;
                        case STRING:
                            String string = ((JsonString) value).getString();
                            // Strings match case-insensitively, so "TRUE", "yes" and "No" are all
                            // recognized. Any other text falls through and skips this input.
                            if ("true".equalsIgnoreCase(string) || "Yes".equalsIgnoreCase(string)) {
                                return Boolean.TRUE;
                            }
                            if ("false".equalsIgnoreCase(string) || "No".equalsIgnoreCase(string)) {
                                return Boolean.FALSE;
                            }
                        default:
                            continue;
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * @param provider
     *            JSON provider
     * @param path
     *            JSON file name
     * @param json
     *            JSON object
     * @param prettyPrinting
     *            <code>true</code> to format the JSON text
     * @param options
     *            the {@code OpenOption}s indicating how the file must be opened
     * @throws IOException
     *             when the file cannot be accessed
     */
    static void writeToJsonFile(JsonProvider provider,
            Path path,
            JsonObject json,
            boolean prettyPrinting,
            OpenOption... options) throws IOException {
        // The pretty-printing key is only added when requested. Without it, the provider writes
        // its default compact form.
        Map<String, Object> config = new HashMap<>();
        if (prettyPrinting) {
            config.put(JsonGenerator.PRETTY_PRINTING, true);
        }
        // Unlike the other helpers, this one needs a non-null provider. With no options,
        // Files.newOutputStream creates the file or truncates an existing one. Closing the writer
        // also closes the stream.
        try (JsonWriter writer = provider.createWriterFactory(config)
                .createWriter(Files.newOutputStream(path, options))) {
            writer.writeObject(json);
        }
    }
}
