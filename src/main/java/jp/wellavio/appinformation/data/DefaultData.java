/*
 * Page defaults with only the button and exit captions set.
 */
package jp.wellavio.appinformation.data;

public class DefaultData extends PageData {
	public DefaultData(){
		super(null, "次へ", "はじめる", null,null);
	}
}
