/*
 * Serves app assets over HTTP on a fixed local port through NanoHTTPD. A GET request maps to an
 * asset path by dropping the leading slash. JavaScript assets are streamed, other assets are read
 * as text and returned whole, and a path with a parent-directory segment gets an empty page. Other
 * request methods produce no response object.
 */
package jp.wellavio.appinformation.localserver;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.nanohttpd.v21.NanoHTTPD;

public class LocalServer extends NanoHTTPD {
    /**
     * The port is fixed, so a second instance cannot bind it while one is listening.
     */
    public static final int PORT = 8055;
    private static final String TAG = LocalServer.class.getSimpleName();
    private AssetManager mAssetManager;

    public LocalServer(AssetManager am) {
        super(PORT);
        mAssetManager = am;
    }

    @Override
    public Response serve(String uri, NanoHTTPD.Method method,
                          Map<String, String> header,
                          Map<String, String> parameters,
                          Map<String, String> files) {

        // Stays null for anything but GET, since postMethod returns nothing.
        Response response = null;
        if (method == Method.GET) {
            response = getMethod(uri,parameters);
        } else {
            postMethod(uri);
        }
        return response;
    }

    public Response getMethod(String uri,Map<String, String> parameters){
        String html = "";
        try {
            // replaceFirst takes a regex, but "/" matches just the first slash: "/web/index.html"
            // becomes "web/index.html".
            String path = uri.replaceFirst("/", "");
            if (!isAssetPath(path)) {
                return new Response(html);
            }
            InputStream is = mAssetManager.open(path);
            // JavaScript is handed on as a stream under the type "javascript/js". Every other
            // asset is decoded as text with the platform charset.
            if (uri.endsWith(".js")){
                return new Response(Response.Status.OK, "javascript/js",is);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = "";
            // readLine strips line breaks, so each line gets its newline back. A missing asset
            // gives an empty page.
            while ((line = br.readLine()) != null) {
                html += line + "\n";
            }
            br.close();
        } catch (IOException e) {
        }
        return new Response(html);
    }

    private void postMethod(String uri) {
    }

    private static boolean isAssetPath(String path) {
        // Splits on either slash or backslash, so "a/../b" and "a\..\b" both contain a ".."
        // segment and are refused.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
