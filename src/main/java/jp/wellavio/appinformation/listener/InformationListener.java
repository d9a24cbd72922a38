/*
 * Callback reporting a new-information flag and its associated URL.
 */
package jp.wellavio.appinformation.listener;

public interface InformationListener {

	void onResult(boolean bExistNewInformation, String url);

}
