/*
 * Gson serializer that writes a date4j DateTime as Unix seconds read in UTC, matching the
 * deserializer's format.
 */
package com.solmeria.solmeria.facade.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import hirondelle.date4j.DateTime;

import java.lang.reflect.Type;
import java.util.TimeZone;

public class DateTimeTypeSerializerAdapter implements JsonSerializer<DateTime>{

    @Override
    public JsonElement serialize(DateTime dt, Type typeOfDT, JsonSerializationContext context){
        JsonElement dateJson = null;

        // A null DateTime yields a null element instead of a JSON number.
        if(dt != null) {
            // Integer division drops the sub-second part, e.g. 1500 ms becomes 1, so fractions of
            // a second are lost on a round trip.
            long dateLong = dt.getMilliseconds(TimeZone.getTimeZone("UTC"))/1000;
            dateJson = new JsonPrimitive(dateLong);
        }

        return dateJson;
    }
}
