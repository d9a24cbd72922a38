/*
 * Mutable bean carrying a raw JSON string with information and page lists, as handed to
 * MakeScenesListener.onScenes. Setters keep the given references, and each getter returns null
 * until its setter runs.
 */
package jp.wellavio.appinformationOrg.data;

import java.util.List;

import jp.wellavio.appinformationOrg.InformationBase;

public class ScenesData {

	private String json;

	private List<InformationBase> listInformation;
	private List<PageData> listPageData;

	public void setJson( String json ) {
		this.json = json;
	}

	public void setListInformation( List<InformationBase> list ) {
		this.listInformation = list;
	}

	public void setListPageData( List<PageData> list ) {
		this.listPageData = list;
	}


	public String getJson() {
		return json;
	}

	public List<InformationBase> getListInformation() {
		return listInformation;
	}

	public List<PageData> getListPageData() {
		return listPageData;
	}

}
