/*
 * Gson serializer that writes a Boolean as 1 for true and as 0 otherwise.
 */
package com.solmeria.solmeria.facade.adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class BooleanTypeSerializerAdapter implements JsonSerializer<Boolean> {

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context){
        int jsonValue = 0;

        // null is written as 0, the same as false, so a round trip turns null into false.
        if(src != null && src)
            jsonValue = 1;

        return new JsonPrimitive(jsonValue);
    }
}
