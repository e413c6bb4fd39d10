/*
 * Lazily builds one shared Gson on the first call and returns that same instance afterwards, with
 * DateTypeAdapters handling Date serialization and deserialization.
 */
package com.valtenor.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

class GsonProvider {
    private static Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            gson = (new GsonBuilder()).registerTypeAdapter(Date.class, DateTypeAdapters.serializer).registerTypeAdapter(Date.class, DateTypeAdapters.deserializer).create();
        }
        return gson;
    }
}
