package com.nifcloud.mbaas.core;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the NIFCLOUD mobile backend SDK's data store object. The server it stands for
 * refuses every save, so save logs the refusal (tag NCMB) and always throws.
 */
public class NCMBObject {
    private final String className;
    private final Map<String, Object> fields = new HashMap<>();

    public NCMBObject(String className) {
        this.className = className;
    }

    public void put(String key, Object value) throws NCMBException {
        fields.put(key, value);
    }

    public String getString(String key) {
        Object value = fields.get(key);
        return value == null ? null : value.toString();
    }

    public void save() throws NCMBException {
        Log.w("NCMB", "save refused: " + className + " " + fields);
        throw new NCMBException("save refused: " + className);
    }
}
