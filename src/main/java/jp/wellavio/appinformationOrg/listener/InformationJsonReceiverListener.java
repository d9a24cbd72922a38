/*
 * Callback for a JSON fetch: onReceiveJson gets the parsed object, onFailReceiveJson signals
 * failure.
 */
package jp.wellavio.appinformationOrg.listener;

import org.json.JSONObject;

/*
 *	通信時のイベントを受け取るためのコールバック
 */
public interface InformationJsonReceiverListener {
	public void onReceiveJson( JSONObject json );
	public void onFailReceiveJson();
}
