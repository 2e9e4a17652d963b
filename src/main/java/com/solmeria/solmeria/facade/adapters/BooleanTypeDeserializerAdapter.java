/*
 * Gson deserializer that reads a JSON number as a Boolean: 0 becomes false and 1 becomes true.
 */
package com.solmeria.solmeria.facade.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class BooleanTypeDeserializerAdapter implements JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        Boolean booleanResult = null;
        // The flag is read as a number, not as JSON true or false, and only 0 and 1 are mapped.
        int integerResult = json.getAsInt();

        if(integerResult == 0)
            booleanResult = false;
        else if(integerResult == 1)
            booleanResult = true;

        return booleanResult.booleanValue();
    }
}
