package com.nifcloud.mbaas.core;

import java.util.ArrayList;

/**
 * Stand-in for the NIFCLOUD mobile backend SDK's query. Nothing is ever saved (NCMBObject.save
 * always refuses), so every query finds nothing, reported on a background thread as the SDK does.
 */
public class NCMBQuery<T> {
    public NCMBQuery(String className) {
    }

    public void whereEqualTo(String key, Object value) {
    }

    public void findInBackground(final FindCallback<T> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.done(new ArrayList<T>(), null);
            }
        }).start();
    }
}
