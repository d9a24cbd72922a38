package jp.wellavio.appinformationOrg.listener;

/**
 * Callback that delivers a boolean result together with the notice URL.
 */
public interface InformationListener {
	public void onResult( boolean result, String url );
}
