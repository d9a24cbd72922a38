package jp.wellavio.appinformationOrg.listener;

/**
 * Same as ExistNewInformationListener, but a message string comes with the result.
 */
public interface ExistNewInformationNoUpdateListener {
	public void onResult( boolean result, String message );
}
