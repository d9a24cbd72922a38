/*
 * Callback that reports as a boolean whether new information exists.
 */
package jp.wellavio.appinformationOrg.listener;

public interface ExistNewInformationListener {
	public void onResult( boolean result );
}
