package com.jsonkit.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for com.jsonkit.core.JsonMap, which no registry serves: a JSON object that hands on to
 * org.json, with only the members that the library calls.
 */
public class JsonMap {
    private final JSONObject json;

    public JsonMap() {
        this(new JSONObject());
    }

    private JsonMap(JSONObject json) {
        this.json = json;
    }

    /** Throws JSONException when the text is not a JSON object. */
    public static JsonMap parse(String text) throws JSONException {
        return new JsonMap(new JSONObject(text));
    }

    /** The value under the key, or null when it is absent or JSON null. */
    public Object get(String key) {
        Object value = json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    /** A null value removes the key. */
    public JsonMap put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
