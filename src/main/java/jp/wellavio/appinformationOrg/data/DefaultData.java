/*
 * PageData preset with only the two button captions set; the rest stay null.
 */
package jp.wellavio.appinformationOrg.data;

public class DefaultData extends PageData {

	public DefaultData(){
		super(null, "次へ", "はじめる", null, null);
	}
}
