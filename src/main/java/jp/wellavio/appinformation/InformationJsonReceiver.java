/*
 * Fetches one JSON object over HTTP on a background thread and reports the outcome to the
 * registered listener. Each GetJsonData call stores the URL and starts a new worker thread that
 * copies it, performs a GET and reads the whole body as UTF-8. The listener field is read only
 * when the worker finishes, so callbacks run on that worker thread, and clearing the listener
 * first suppresses them.
 */
package jp.wellavio.appinformation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.wellavio.appinformation.listener.InformationJsonReceiverListener;

import org.json.JSONObject;

public class InformationJsonReceiver
{
	private static final String TAG = "InformationJsonReceiver";

	/**
	 * Static, so a timeout given to the two-argument GetJsonData stays in force for later fetches
	 * from every instance. It is in milliseconds and is used for both the connect and the read
	 * timeout.
	 */
	private static int		mTimeout = 5000;
	private String	mUrl = "";
	private InformationJsonReceiverListener mListener = null;

	public void GetJsonData( String url )
	{
		mUrl = url;
		new GetJsonDataThread().start();
	}

	public void GetJsonData( String url , int timeout )
	{
		mUrl = url;
		mTimeout = timeout;

		new GetJsonDataThread().start();
	}

	public void setReceiveListener( InformationJsonReceiverListener listener )
	{
		mListener = listener;
	}

	public void removeReceiveListener()
	{
		mListener = null;
	}


	private class GetJsonDataThread extends Thread
	{
		// Taken when the thread is made, so a later GetJsonData cannot change this fetch's URL.
		private final String mUrl = InformationJsonReceiver.this.mUrl;

		@Override
		public void run() {

			JSONObject json;
			HttpURLConnection  urlConnection = null;
			try {
				URL	url = new URL(mUrl);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(mTimeout);
				urlConnection.setReadTimeout(mTimeout);
				urlConnection.setRequestMethod("GET");
				urlConnection.setInstanceFollowRedirects(false);
				urlConnection.setRequestProperty("Accept-Language", "jp");
				urlConnection.setDefaultUseCaches(false);
				urlConnection.setUseCaches(false);
				urlConnection.connect();
				InputStream in = urlConnection.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					bos.write(buf, 0, len);
				}
				in.close();
				String response = new String(bos.toByteArray(), "UTF-8");

				// A body that is not a JSON object still counts as a successful receive, and
				// onReceiveJson is then called with null.
				try {
					json = new JSONObject(response);
				} catch (Exception e) {
					e.printStackTrace();
					json = null;
				}

			} catch (IOException e)
			{
				if( mListener != null )
					mListener.onFailReceiveJson();
				return;
			} finally {
				if( urlConnection != null )
					urlConnection.disconnect();
			}

			if( mListener != null )
				mListener.onReceiveJson( json );
		}
	}
}
