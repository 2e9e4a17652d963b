package com.solmeria.solmeria.utilities;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Modifier;

/**
 * Leaves constants (static final fields) out of the facade's JSON: they are not model data, and
 * Gson cannot set them back when a cached model is read.
 */
public class GsonFieldExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.hasModifier(Modifier.STATIC) && f.hasModifier(Modifier.FINAL);
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
