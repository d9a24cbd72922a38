/*
 * Holds one Gson-parsed list entry: app names, OS and URL.
 */
package jp.wellavio.appinformation.consts;

import java.util.List;

public class AppNotifyUrl {
    List<String> name;
    String os;
    String url;
}
