/* Stand-in for ExoPlayer r2.1 (com.google.android.exoplayer2), not served by the registry: only what FrgVideoViewer uses. */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.1.1";
    }
}
