package jp.wellavio.appinformationOrg.listener;

/**
 * Callback that delivers a boolean result together with a message string.
 */
public interface InformationListener {
	public void onResult( boolean result, String message );
}
