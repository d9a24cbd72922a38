/*
 * Plain holder for one page's caption, button and exit captions, and online and offline URLs;
 * fields are public and mutable and any may be null, as DefaultData shows.
 */
package jp.wellavio.appinformationOrg.data;

public class PageData {


	public String caption;
	public String btnCaption;
	public String exitCaption;
	public String url;
	public String offline_url;

	public PageData( String caption,
					 String btnCaption,
					 String exitCaption,
					 String url,
					 String offline_url) {

		this.caption = caption;
		this.btnCaption = btnCaption;
		this.exitCaption = exitCaption;
		this.url = url;
		this.offline_url = offline_url;
	}


}
