/*
 * Plain holder for a JSON string, a list of InformationBase objects and a list of PageData. Each
 * getter returns what its setter last stored, or null before any set. Nothing links the three
 * values except the caller.
 */
package jp.wellavio.appinformation.data;

import java.util.List;

import jp.wellavio.appinformation.InformationBase;

public class ScenesData {
	private String json;
	private List<InformationBase> listInformation;
	private List<PageData> listPageData;
	
	public ScenesData() { }

	public void setJson(String json) {
		this.json = json;
	}

	public void setListInformation(List<InformationBase> listInformation) {
		this.listInformation = listInformation;
	}

	public void setListPageData(List<PageData> listPageData) {
		this.listPageData = listPageData;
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
