/*
 * Callback that receives only a new-information flag.
 */
package jp.wellavio.appinformation.listener;

public interface ExistNewInformationListener {
	
	void onResult(boolean bExistNewInformation);
	
}
