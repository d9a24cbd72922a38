/*
 * Embedded NanoHTTPD server on PORT that serves files from the app's assets. serve sends GET
 * requests to getMethod and only logs other methods, returning null for them. getMethod drops the
 * first slash of the URI to get the asset path, streams .js files as they are, and reads
 * everything else line by line into a string.
 */
package jp.wellavio.appinformationOrg.localserver;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.nanohttpd.v21.NanoHTTPD;

public class LocalServer extends NanoHTTPD {

    private static final String TAG = "LocalServer";
    public static final int PORT = 8055;

    private AssetManager mAssetManager = null;

    public LocalServer(AssetManager assetManager) {
        super(PORT);
        mAssetManager = assetManager;
    }

	@Override
	public Response serve(String uri, Method method,
						  Map<String, String> header, Map<String, String> parms,
						  Map<String, String> files) {
		Log.d(TAG, uri);

        Response response = null;
		if (Method.GET == method) {
            response = getMethod(uri, parms);
		} else {
			postMethod(uri);
		}
        return response;
	}


	private void postMethod(String uri) {
		Log.d(TAG, uri);
	}

	public Response getMethod(String uri, Map<String, String> params) {

        String resultHtml = "";

        try {

            Log.d("NanoHTTPD", uri);

            // Only the first slash is removed: "/html/a.html" opens asset "html/a.html".
            InputStream inputStream = mAssetManager.open( uri.replaceFirst("/","") );
            // JavaScript goes out as the open stream instead of being read into resultHtml.
            if( uri.endsWith(".js") ) {
                return new Response(Response.Status.OK, "javascript/js", inputStream);

            } else {

                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = br.readLine()) != null) {
                    // readLine drops line breaks, so each line gets its newline back.
                    resultHtml += line + "\n";
                }
                br.close();
            }
        } catch (IOException e) {
            // A missing asset or read error is only logged; the response then carries whatever
            // text was read, empty if open failed.
            Log.w("NanoHTTPD", e.toString());
        }

        return new Response(resultHtml);
	}

}
