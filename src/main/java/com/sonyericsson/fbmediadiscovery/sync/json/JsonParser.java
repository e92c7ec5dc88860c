package com.sonyericsson.fbmediadiscovery.sync.json;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * General purpose JSON parser.
 */
public interface JsonParser<T> {

    /**
     * Parses json entity.
     *
     * @param context Context
     * @param json json data
     * @return parsed entity
     * @throws JSONException
     */
    T parse(Context context, JSONObject json) throws JSONException;

}
