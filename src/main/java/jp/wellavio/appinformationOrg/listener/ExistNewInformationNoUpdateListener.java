package jp.wellavio.appinformationOrg.listener;

/**
 * Same as ExistNewInformationListener, but the notice URL comes with the result.
 */
public interface ExistNewInformationNoUpdateListener {
	public void onResult( boolean result, String url );
}
