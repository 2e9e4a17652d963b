/*
 * Gson deserializer that turns a Unix timestamp in seconds into a date4j DateTime in UTC.
 */
package com.solmeria.solmeria.facade.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Type;
import java.util.TimeZone;

public class DateTimeTypeDeserializerAdapter implements JsonDeserializer<DateTime> {

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        DateTime dateTime = null;

        if(json!=null)
            dateTime = DateTime.forInstant(json.getAsLong()*1000, TimeZone.getTimeZone("UTC"));

        return dateTime;
    }
}
