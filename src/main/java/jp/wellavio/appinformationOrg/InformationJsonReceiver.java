/*
 * Downloads a JSON object over HTTP and reports it to one listener. GetJsonData starts a fetch
 * thread and a timer thread. Whichever finishes first wins the compare-and-set on isCallbacked, so
 * the listener hears either onReceiveJson or onFailReceiveJson, once per listener set. A body that
 * is not valid JSON still arrives through onReceiveJson, as null.
 */
package jp.wellavio.appinformationOrg;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.wellavio.appinformationOrg.listener.InformationJsonReceiverListener;

import org.json.JSONObject;

public class InformationJsonReceiver {

    private static final String TAG = InformationJsonReceiver.class.getSimpleName();
    private InformationJsonReceiverListener mListener = null;
    /**
     * mTimeout is static, so every receiver shares it and the value set last applies to all.
     */
    private static int mTimeout = 3000;
    /**
     * Guards the single callback. setReceiveListener resets it, which lets the receiver report
     * again.
     */
    private final AtomicBoolean isCallbacked = new AtomicBoolean(false);
    /**
     * Written before the fetch thread starts, so that thread sees it.
     */
    private String mUrl = "";

    public InformationJsonReceiver(InformationJsonReceiverListener listener) {
        setReceiveListener(listener);
    }

    /**
     * Uses the current shared timeout for both the timer and the connection timeouts.
     */
    public void GetJsonData(String url) {
        mUrl = url;
        new GetJsonDataThread().start();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(mTimeout);
                } catch (InterruptedException ie) {
                }
                // If the fetch has not reported by now, failure is reported. A response that
                // completes later is dropped.
                if (isCallbacked.compareAndSet(false, true)) {
                    mListener.onFailReceiveJson();
                }
            }
        }).start();
    }

    /**
     * Same as above, but first replaces the shared timeout for this receiver and every later one.
     */
    public void GetJsonData(String url, int timeout) {
        mUrl = url;
        mTimeout = timeout;
        new GetJsonDataThread().start();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(mTimeout);
                } catch (InterruptedException ie) {
                }
                if (isCallbacked.compareAndSet(false, true)) {
                    mListener.onFailReceiveJson();
                }
            }
        }).start();
    }

    public void setReceiveListener(InformationJsonReceiverListener listener) {
        mListener = listener;
        isCallbacked.set(false);
    }

    public void removeReceiveListener() {
        mListener = null;
    }

    private class GetJsonDataThread extends Thread {
        /**
         * Connect and read timeouts both use mTimeout, the same span as the timer.
         */
        public void run() {
            JSONObject json = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(mUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(mTimeout);
                connection.setReadTimeout(mTimeout);
                connection.setRequestMethod("GET");
                // Redirects are not followed, and caching is off so each call goes to the server.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Language", "jp");
                connection.setDefaultUseCaches(false);
                connection.setUseCaches(false);
                connection.connect();
                // An HTTP error status makes getInputStream throw, which takes the IOException
                // path to onFailReceiveJson.
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len;
                while ((len = is.read(buff)) != -1) {
                    bos.write(buff, 0, len);
                }
                is.close();
                // The body is decoded as UTF-8 whatever the response headers say.
                String value = new String(bos.toByteArray(), "UTF-8");
                try {
                    json = new JSONObject(value);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IOException ie) {
                Log.e(TAG, "connection error");
                ie.printStackTrace();
                // Reports only if the timer has not already done so.
                if (isCallbacked.compareAndSet(false, true)) {
                    mListener.onFailReceiveJson();
                }
                return;
            }
            if (isCallbacked.compareAndSet(false, true)) {
                mListener.onReceiveJson(json);
            }
        }
    }
}
