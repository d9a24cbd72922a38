/*
 * String constants pairing app identifiers with the JSON address each one reads; JsonUrl.getUrl
 * uses the APP_NAME values as switch case labels, so they must stay compile-time constant strings.
 */
package jp.wellavio.appinformationOrg.consts;

public class Constsdef {

	public static final String URL_TEST = "http://test-host.example/appInformationTest/default/test.json";
	public static final String URL_DEV = "http://test-host.example/appInformationTest/default/testDev.json";
	public static final String URL_NASCAMERA = "http://update.example/lib/app/nascamera/android.json";
	public static final String URL_FOTOCLIP = "http://update.example/lib/app/fotoclip/android.json";
	public static final String URL_QWATCH_VIEW = "http://update.example/lib/app/info/android/qwatchview.json";
	public static final String URL_QWATCH_VIEW_LITE = "http://update.example/lib/app/qwatchviewlite/android.json";

	/**
	 * APP_NAME_NASCAME and APP_NAME_NASCAME2 both resolve to URL_NASCAMERA in JsonUrl.
	 */
	public static final String APP_NAME_NASCAME = "nascamera";
	/**
	 * This name has no case of its own in JsonUrl and reaches URL_TEST through the default branch.
	 */
	public static final String APP_NAME_TEST = "test";
	public static final String APP_NAME_DEV = "dev";
	public static final String APP_NAME_FOTOCLIP = "fotoclip";
	public static final String APP_NAME_QWATCH_VIEW = "qwatchview";
	public static final String APP_NAME_NASCAME2 = "nascame";
	public static final String APP_NAME_QWATCH_VIEW_LITE = "qwatchviewlite";


}
