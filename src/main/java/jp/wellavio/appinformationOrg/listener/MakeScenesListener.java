/*
 * Callback that receives the ScenesData once scenes are built.
 */
package jp.wellavio.appinformationOrg.listener;

import jp.wellavio.appinformationOrg.data.ScenesData;

public interface MakeScenesListener {
	public void onScenes( ScenesData data );

}
