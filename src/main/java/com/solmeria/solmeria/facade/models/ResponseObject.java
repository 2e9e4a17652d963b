/*
 * Holds the error code and message shared by every server response model, and turns a response
 * into a map of strings. Subclasses add their own public fields and use isValid to tell success
 * from failure. toHashMap reads fields by reflection, so it picks up whatever public fields a
 * subclass declares, without the subclass changing anything.
 */
package com.solmeria.solmeria.facade.models;

import android.support.annotation.NonNull;

import com.solmeria.solmeria.facade.SCKFacade;
import com.solmeria.solmeria.utilities.LogHelperFacade;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class ResponseObject {

    public Integer error_code;

    public String error_message;

    /**
     * Used to build a failed response locally, so callers can treat it the same way as one parsed
     * from the server.
     */
    public static ResponseObject buildWithError(@NonNull Integer errorCode, @NonNull String errorMessage) {
        ResponseObject responseObject = new ResponseObject();
        responseObject.error_code = errorCode;
        responseObject.error_message = errorMessage;
        return responseObject;
    }

    public static boolean isValid(ResponseObject responseObject) {
        // Only an explicit code of 0 counts as success; a null object, a missing code or any
        // non-zero code is invalid.
        return responseObject != null && responseObject.error_code != null && responseObject.error_code == 0;
    }

    @Override
    public String toString() {
        return "ResponseObject{" +
                "error_code=" + error_code +
                ", error_message='" + error_message + '\'' +
                '}';
    }

    public HashMap<String, String> toHashMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        // getDeclaredFields covers only the runtime class's own fields, so inherited error_code
        // and error_message are left out when this is a subclass.
        Field[] fields = this.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (Modifier.isPublic(field.getModifiers())) {
                Class<?> cls = field.getType();
                String fieldName = field.getName();
                String stringValue = null;
                try {
                    Object fieldValueObj = field.get(this);
                    if (fieldValueObj != null) {
                        // A TimeConstraints value is stored as JSON; every other type goes through
                        // String.valueOf, for example an Integer 5 becomes "5".
                        if (cls.getName().equals(TimeConstraints.class.getName())) {
                            // The facade instance is obtained before its static gson is read.
                            SCKFacade.getInstance();
                            stringValue = SCKFacade.gson.toJson(fieldValueObj);
                        } else {
                            stringValue = String.valueOf(fieldValueObj);
                        }
                    }

                } catch (Exception e) {
                    // A field that can't be read is logged and leaves stringValue null, so it is
                    // skipped.
                    LogHelperFacade.e("ResponseObject", "Exception", e);
                }
                // Null values get no key at all rather than a "null" string.
                if (stringValue != null) {
                    hashMap.put(fieldName, stringValue);
                }
            }
        }
        return hashMap;
    }

}
