package com.nifcloud.mbaas.core;

import android.content.Context;

/**
 * Stand-in for the NIFCLOUD mobile backend SDK (com.nifcloud.mbaas.core, not served here): a
 * licence-registration server that refuses every save. initialize has nothing to connect to.
 */
public class NCMB {
    public static void initialize(Context context, String applicationKey, String clientKey) {
    }
}
