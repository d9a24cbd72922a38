/*
 * Looks up an app's notice URL. getUrl downloads the shared list, parses it with Gson into
 * AppNotifyUrl entries, and returns the url of the first Android entry whose names include the
 * given app name, or null.
 */
package jp.wellavio.appinformation.consts;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class JsonUrl {
    public static String getUrl(String appName) throws IOException {
        // The request runs synchronously and blocks the caller. A network failure is thrown as
        // IOException to the caller instead of reaching the catch below.
        String jstring = new OkHttpClient().newCall(new Request.Builder().url(Constsdef.JSON_URL_LIST).build()).execute().body().string();
        Type type = new TypeToken<List<AppNotifyUrl>>() {}.getType();
        try {
            List<AppNotifyUrl> urls = new Gson().fromJson(jstring, type);
            for (AppNotifyUrl entry : urls) {
                if (entry ==null ) continue;
                // Matching is exact and case-sensitive. An entry with a null os or name list
                // throws here, is logged, and ends the search with null.
                if (!entry.os.contentEquals("Android")) continue;
                for(String name : entry.name) {
                    if (name.contentEquals(appName)) return entry.url;
                }
            }
        } catch (Exception e) {
            Log.e("getUrl", e.getMessage());
        }
        return null;
    }

}
