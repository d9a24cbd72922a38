/*
 * Turns a list of InformationBase sources into notice pages and opens InformationActivity for
 * them. makePages checks each source in turn on one worker thread and waits for its asynchronous
 * answer before moving to the next. For each source that should be shown, it keeps a PageData and
 * the source itself. Its listener then builds the scenes JSON. presentOn uses that JSON only as a
 * non-null check and sends the kept sources to the activity as an index-keyed map. getScenes
 * instead joins the worker and returns the result to its caller.
 */
package jp.wellavio.appinformationOrg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.appinformationOrg.activity.InformationActivity;
import jp.wellavio.appinformationOrg.data.DefaultData;
import jp.wellavio.appinformationOrg.data.PageData;
import jp.wellavio.appinformationOrg.data.ScenesData;
import jp.wellavio.appinformationOrg.listener.ExistNewInformationNoUpdateListener;
import jp.wellavio.appinformationOrg.listener.MakeScenesListener;

public class InfoPages {
    /**
     * Request code for startActivityForResult in the Activity variant; the caller's
     * onActivityResult receives 223 for this screen.
     */
    public static final int ACTIVITY_REQ = 223;
    /**
     * Set false before each source's request and true by that request's callback. It is volatile
     * so the worker's polling loop sees the write made on the callback's thread.
     */
    private volatile boolean bReturn;

    /**
     * Context variant that starts the activity without a result, in a new task when the context is
     * not an Activity. Nothing is shown when no source produced a page, because the JSON then stays
     * null.
     */
    public void presentOn(final Context context, List<InformationBase> list) {
        makePages(new MakeScenesListener() {
            @Override
            public void onScenes(ScenesData scenes) {
                if (scenes.getListPageData().size() > 0) {
                    scenes.setJson(makeScenes(scenes.getListPageData()));
                }
                String json = scenes.getJson();
                // Bound to the main looper, so it posts to the main thread although it is created
                // on the worker.
                final Handler handler = new Handler(Looper.getMainLooper());
                if (json != null) {
                    // On API 15 and lower the launch is posted to the main looper from a
                    // short-lived thread. On newer versions startActivity runs directly on the
                    // makePages worker thread.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        // Built before the thread starts because the anonymous runnables can
                        // capture only final locals.
                        final HashMap pages = informationToSerializable(scenes.getListInformation());
                        new Thread(new Runnable() {
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(context, InformationActivity.class);
                                        intent.putExtra("pages", pages);
                                        if (!(context instanceof Activity)) {
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        }
                                        context.startActivity(intent);
                                    }
                                });
                            }
                        }).start();
                    } else {
                        Intent intent = new Intent(context, InformationActivity.class);
                        intent.putExtra("pages", informationToSerializable(scenes.getListInformation()));
                        if (!(context instanceof Activity)) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(intent);
                    }
                }
            }
        }, list);
    }

    /**
     * Activity variant: it starts the screen for a result with ACTIVITY_REQ. As in the Context
     * variant, nothing opens unless at least one page was kept.
     */
    public void presentOn(final Activity activity, List<InformationBase> list) {
        makePages(new MakeScenesListener() {
            @Override
            public void onScenes(ScenesData scenes) {
                if (scenes.getListPageData().size() > 0) {
                    scenes.setJson(makeScenes(scenes.getListPageData()));
                }
                if (scenes.getJson() != null) {
                    // On API 15 and lower the launch moves to the UI thread through runOnUiThread;
                    // otherwise it runs on the worker thread.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        final  HashMap pages = informationToSerializable(scenes.getListInformation());
                        new Thread(new Runnable() {
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(activity, InformationActivity.class);
                                        intent.putExtra("pages", pages);
                                        activity.startActivityForResult(intent, ACTIVITY_REQ);
                                    }
                                });
                            }
                        }).start();
                    } else {
                        Intent intent = new Intent(activity, InformationActivity.class);
                        intent.putExtra("pages", informationToSerializable(scenes.getListInformation()));
                        activity.startActivityForResult(intent, ACTIVITY_REQ);
                    }
                }
            }
        }, list);
    }

    /**
     * Runs makePages and blocks the caller with join until the worker has built the result. Each
     * source can add up to its request timeout, so calling this on the main thread stalls that
     * thread.
     */
    public ScenesData getScenes(List<InformationBase> list) {
        // A one-element array lets the anonymous listener hand its result back, since captured
        // locals must be final.
        final ScenesData[] rstScenes = new ScenesData[1];
        Thread thread = makePages(new MakeScenesListener() {
            @Override
            public void onScenes(ScenesData scenes) {
                if (scenes.getListPageData().size() > 0) {
                    scenes.setJson(makeScenes(scenes.getListPageData()));
                }
                rstScenes[0] = scenes;
            }
        }, list);
        try {
            // The listener runs on the worker before the worker ends, so rstScenes[0] is set after
            // join. An interrupt ends the wait early and may return null.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return rstScenes[0];
    }

    /**
     * Returns the started worker so getScenes can join it. Pages and sources are always added in
     * pairs, so index i of both lists refers to the same source.
     */
    private Thread makePages(final MakeScenesListener listener, final List<InformationBase> informations) {
        final List<PageData> onlinesList = new ArrayList<>();
        final List<InformationBase> filterList = new ArrayList<>();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (final InformationBase info : informations) {
                    // Reset for each source; the wait loop below spins until this source's
                    // callback flips it.
                    bReturn = false;
                    // An offline-only source whose first run is not recorded gets its offline page
                    // without any network request. isFirstTimeNoUpdate stores nothing, so this
                    // repeats on every call until isFirstTime writes the once key.
                    if (info.mOfflineOnly && info.isFirstTimeNoUpdate()) {
                        onlinesList.add(offlinePageData(info));
                        filterList.add(info);
                        continue;
                    }
                    // Checks the remote id without recording it, so the same notice is found again
                    // on the next run.
                    info.isExistNewInformationNoUpdate(new ExistNewInformationNoUpdateListener() {
                        @Override
                        public void onResult(boolean bExistNewInformation, String strUrl) {
                            // New id with a URL: offline-only sources still get their offline
                            // page. Other sources get the remote URL, with their offline URL
                            // carried in offline_url.
                            if (bExistNewInformation &&  strUrl != null) {
                                if (info.mOfflineOnly) {
                                    onlinesList.add(offlinePageData(info));
                                } else  {
                                    PageData pd = new PageData(info.mTitle, info.mNextCaption, info.mExitCaption, strUrl, info.mOfflineUrl);
                                    onlinesList.add(pd);
                                }
                                filterList.add(info);
                            } else if (!bExistNewInformation && strUrl == null && info.isFirstTimeNoUpdate()) {
                                onlinesList.add(offlinePageData(info));
                                filterList.add(info);
                            }
                            bReturn = true;
                        }
                    });
                    // Polls every 10 ms. The receiver's timer reports failure when no answer
                    // arrives within its timeout, so each wait ends after about that timeout at
                    // most.
                    while (bReturn == false) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                ScenesData scenes = new ScenesData();
                scenes.setListInformation(filterList);
                scenes.setListPageData(onlinesList);
                // Runs on this worker thread, not the main thread, which is why presentOn and
                // getScenes arrange their own threading.
                listener.onScenes(scenes);
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Offline page: the offline URL becomes the page URL, and offline_url is left empty.
     */
    private PageData offlinePageData(InformationBase info) {
        return new PageData(info.mTitle, info.mNextCaption, info.mExitCaption, info.mOfflineUrl, "");

    }

    private String makeScenes(List<PageData> onlineScene) {
        DefaultData defaultScene = new DefaultData();
        Gson gson = new Gson();
        // Keys are single-quoted, and Gson leaves out null fields by default, so the default scene
        // carries only btnCaption and exitCaption. With one page the result reads {'default' :
        // {...},'online' :[{...}]}.
        String json = "{'default' : " + gson.toJson(defaultScene) + ",'online' :" + gson.toJson(onlineScene) + "}";
        return json;
    }

    /**
     * Keys are list positions: [a, b] gives {0=a, 1=b}. HashMap is Serializable and the values are
     * Externalizable, which lets the map travel as an intent extra.
     */
    public static HashMap<Integer, InformationBase> informationToSerializable(List<InformationBase> list) {
        HashMap<Integer, InformationBase> map = new HashMap<Integer, InformationBase>();
        int i = 0;
        for (InformationBase info: list) {
            map.put(i, info);
            i++;
        }
        return map;
    }
}
