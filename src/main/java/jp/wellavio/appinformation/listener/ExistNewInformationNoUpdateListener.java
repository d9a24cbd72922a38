/*
 * Callback receiving a new-information flag together with a URL string.
 */
package jp.wellavio.appinformation.listener;

public interface ExistNewInformationNoUpdateListener {

	void onResult(boolean bExistNewInformation, String strUrl);
	
}
