/*
 * Callback pair for a JSON fetch: parsed object or failure.
 */
package jp.wellavio.appinformation.listener;

import org.json.JSONObject;

public interface InformationJsonReceiverListener {
	
	public void onReceiveJson(JSONObject json);
	
	public void onFailReceiveJson();
	
}
