/*
 * Chooses the JSON address for an application id, using URL_TEST for any id it does not recognise.
 */
package jp.wellavio.appinformationOrg.consts;

import android.util.Log;

public class JsonUrl {

	public static String getUrl( String applicationId ) {

		Log.d("getUrl", applicationId);

		String url;


		// Matching is exact and case-sensitive, and switching on a null String throws
		// NullPointerException, so callers must pass a non-null id.
		switch( applicationId ) {
			case Constsdef.APP_NAME_NASCAME:
				url = Constsdef.URL_NASCAMERA;
				break;

			case Constsdef.APP_NAME_NASCAME2:
				url = Constsdef.URL_NASCAMERA;
				break;

			case Constsdef.APP_NAME_DEV:
				url = Constsdef.URL_DEV;
				break;

			case Constsdef.APP_NAME_FOTOCLIP:
				url = Constsdef.URL_FOTOCLIP;
				break;

			case Constsdef.APP_NAME_QWATCH_VIEW:
				url = Constsdef.URL_QWATCH_VIEW;
				break;

			case Constsdef.APP_NAME_QWATCH_VIEW_LITE:
				url = Constsdef.URL_QWATCH_VIEW_LITE;
				break;

			default:
				url = Constsdef.URL_TEST;
				break;
		}

		return url;
	}

}
