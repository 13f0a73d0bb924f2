/*
 * Abstract source of request parameters handed to RequestFunction.apply, with factories that build
 * them from alternating key/value arguments or from a single pair. The conversion runs lazily,
 * inside apply, each time the function is applied.
 */
package ru.dalviza.sotalcloud.Net;

import androidx.annotation.NonNull;

import ru.dalviza.sotalcloud.Utility.Data.JSON;

public abstract class RequestSource {
    public abstract JSON convertToRequestParameters() throws Exception;

    // Simple Builders
    @NonNull
    public static RequestSource empty() {
        return simple();
    }

    /**
     * Pairs the arguments up in order, so simple("a", 1, "b", 2) gives {a:1, b:2}; empty() is
     * simple() with no arguments, giving an empty dictionary.
     */
    @NonNull
    public static RequestSource simple(final Object... valueList) {
        return new RequestSource() {
            @Override
            public JSON convertToRequestParameters() throws Exception {
                JSON parameters = JSON.dictionary();
                addParametersToJSON(parameters, valueList);
                return parameters;
            }
        };
    }

    /**
     * Reads pairs left to right. An Object[] found where a key is expected is flattened
     * recursively, so simple(new Object[]{"a", 1}, "b", 2) gives {a:1, b:2}. A trailing key with
     * no value is dropped.
     */
    private static void addParametersToJSON(JSON json, Object[] parameters) {
        for (int i = 0; i < parameters.length; i++) {
            Object key = parameters[i];
            if (key instanceof Object[]) {
                addParametersToJSON(json, (Object[]) key);
                continue;
            }
            if (i + 1 < parameters.length) {

                Object value = parameters[++i];
                json.put(key.toString(), value);
            }
        }
    }

    @NonNull
    public static RequestSource single(final String key, @NonNull final Object value) {
        return new RequestSource() {
            @Override
            public JSON convertToRequestParameters() throws Exception {
                JSON parameters = JSON.dictionary();
                parameters.put(key, value);
                return parameters;
            }
        };
    }
}
