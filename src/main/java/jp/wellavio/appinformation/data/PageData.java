/*
 * Plain holder for one page's captions, URL and offline URL. The constructor sets all of them, and
 * they stay public and mutable.
 */
package jp.wellavio.appinformation.data;

public class PageData {
	public String caption;
	public String btnCaption;
	public String exitCaption;
	public String url;

	public  String offline_url;
	
	public PageData(String caption, String btnCaption, String exitCaption, String url,String offline_url ) {
		this.caption = caption;
		this.btnCaption = btnCaption;
		this.exitCaption = exitCaption;
		this.url = url;
		this.offline_url = offline_url;
	}
}
