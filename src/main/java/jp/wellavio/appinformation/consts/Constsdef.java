package jp.wellavio.appinformation.consts;

public class Constsdef {
     /**
      * Holds two fixed endpoint addresses. JsonUrl.getUrl downloads JSON_URL_LIST to map an app
      * name to its notice URL.
      */
     public final  static  String JSON_URL_LIST = "https://mbaas.api.nifcloud.com/2013-09-01/applications/YOUR_APP_ID/publicFiles/AppInfoURLs.json";

    public final  static   String JSON_URL_ERROR = "http://www.vendor.example/CommonLibrary/AppInformation/notify_error.json";

}
