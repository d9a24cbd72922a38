/*
 * Gathers notice pages from a list of InformationBase sources and opens InformationActivity with
 * them. presentOn starts a background thread that calls getScenes. makePages then asks each source
 * in turn whether it has something to show, blocking until each one answers, and keeps each
 * qualifying source together with a PageData. When at least one page results, makeScenes builds a
 * JSON string, and the activity is launched on the UI thread with the kept sources passed as a map
 * under "pages".
 */
package jp.wellavio.appinformation;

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

import jp.wellavio.appinformation.activity.InformationActivity;
import jp.wellavio.appinformation.data.DefaultData;
import jp.wellavio.appinformation.data.PageData;
import jp.wellavio.appinformation.data.ScenesData;
import jp.wellavio.appinformation.listener.ExistNewInformationNoUpdateListener;

public class InfoPages {
    /**
     * Request code passed to startActivityForResult, which the calling activity sees in
     * onActivityResult.
     */
    public static final int ACTIVITY_REQ = 223;

    /**
     * Set by each source's callback on another thread and polled by makePages, hence volatile.
     * Because it is an instance field, only one makePages should run per InfoPages at a time.
     */
    private volatile boolean bReturn;

    /**
     * Builds the default sources in order: an AppInformation, then an offline-only
     * TermsInformation, so the notice page comes before the terms page. The static type is
     * Context, so the inner call goes to the Context overload, which starts a second thread even
     * when an Activity is passed.
     */
    public void presentOn(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppInformation appinfo = new AppInformation(context);
                TermsInformation terminfo = new TermsInformation(context);
                terminfo.mOfflineOnly = true; // 利用規約はオフライン
                List<InformationBase> appsinfo = new ArrayList<InformationBase>();
                appsinfo.add(appinfo);
                appsinfo.add(terminfo);
                presentOn(context, appsinfo);
            }
        }).start();
    }
    /**
     * Same as the overload above, but passes appName to both sources; a null or empty name makes
     * each source derive it from the package name.
     */
    public void presentOn(final Context context, final String appName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppInformation appinfo = new AppInformation(context, appName);
                TermsInformation terminfo = new TermsInformation(context, appName);
                terminfo.mOfflineOnly = true; // 利用規約はオフライン
                List<InformationBase> appsinfo = new ArrayList<InformationBase>();
                appsinfo.add(appinfo);
                appsinfo.add(terminfo);
                presentOn(context, appsinfo);
            }
        }).start();
    }
    /**
     * Opens the activity on the main looper, in a new task when the context is not an Activity, and
     * only when getScenes produced JSON, which needs at least one page.
     */
    public void presentOn(final Context context, final List<InformationBase> informationPages) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks this background thread until every source has answered.
                final ScenesData data = getScenes(informationPages);

                final String json = data.getJson();
                // Starting an activity has to happen on the main thread, so the launch is posted
                // to the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                if (json != null) {

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(context, InformationActivity.class);
                                intent.putExtra("pages", InfoPages.informationToSerializable(data.getListInformation()));
                                if (!(context instanceof Activity)) {
                                    // Starting an activity from a context that is not an Activity
                                    // requires a new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                context.startActivity(intent);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(context, InformationActivity.class);
                                intent.putExtra("pages", InfoPages.informationToSerializable(data.getListInformation()));
                                if (!(context instanceof Activity)) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                }
                                context.startActivity(intent);
                            }
                        });
                    }
                }
            }
        }).start();
    }
    /**
     * Launches for a result with ACTIVITY_REQ on the activity's UI thread, and opens nothing when
     * no source qualifies.
     */
    public void presentOn(final Activity activity, final List<InformationBase> informationPages) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ScenesData data = getScenes(informationPages);

                if (data.getJson() != null) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(activity, InformationActivity.class);
                                intent.putExtra("pages", InfoPages.informationToSerializable(data.getListInformation()));
                                activity.startActivityForResult(intent, ACTIVITY_REQ);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(activity, InformationActivity.class);
                                intent.putExtra("pages", InfoPages.informationToSerializable(data.getListInformation()));
                                activity.startActivityForResult(intent, ACTIVITY_REQ);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Blocks until all sources have answered, so call it off the main thread. setJson is called
     * only when at least one page exists, and presentOn opens nothing when getJson returns null.
     */
    public ScenesData getScenes(List<InformationBase> informationPages){
        ScenesData data = makePages(informationPages);
        if (data.getListPageData().size() > 0) {
            //各アプリのonlineデータの連結
            String json = makeScenes(data.getListPageData());
            data.setJson(json);
        }
        return data;
    }


    /**
     * Asks the sources one at a time on a worker thread and waits for that thread with join. The
     * two result lists always grow together, so page i belongs to source i.
     */
    private ScenesData makePages(final List<InformationBase> informations){
        final List<PageData> onlinesList = new ArrayList<PageData>();
        final List<InformationBase> filterList = new ArrayList<InformationBase>();

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {

                for(final InformationBase info : informations){
                    // Reset before each source so that the wait below ends only on this source's
                    // own answer.
                    bReturn = false;
                    // An offline-only source that is shown for the first time gets its offline
                    // page without a network check.
                    if (info.mOfflineOnly && info.isFirstTimeNoUpdate()) {
                        onlinesList.add(offlinePageData(info));
                        filterList.add(info);
                        continue;
                    }
                    // Reads the id without saving it, so a shown notice still counts as new next
                    // time until setRead or getInformation saves it.
                    info.isExistNewInformationNoUpdate(new ExistNewInformationNoUpdateListener() {
                        @Override
                        public void onResult(boolean result, String url) {
                            // A true result with a url keeps the source: with its offline page if
                            // it is offline-only, otherwise with an online page for that url. The
                            // answer (false, null), which getInformation sends on any failure,
                            // still keeps a first-time source with its offline page. Any other
                            // answer drops the source.
                            if (result && url != null) {

                                PageData data;
                                if (info.mOfflineOnly) {
                                    data = offlinePageData(info);
                                } else {
                                    data = new PageData(info.mTitle, info.mNextCaption, info.mExitCaption, url, info.mOfflineUrl);
                                }

                                onlinesList.add(data);
                                filterList.add(info);
                            } else if (!result && url == null && info.isFirstTimeNoUpdate()) {
                                onlinesList.add(offlinePageData(info));
                                filterList.add(info);
                            }

                            bReturn = true;
                        }
                    });
                    // Polls every 10 ms until the callback sets bReturn. An interrupt is printed
                    // and polling goes on.
                    while(!bReturn){
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        worker.start();

        try {
            // join makes the list writes done during the worker's run visible here before the
            // lists are wrapped.
            worker.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ScenesData result = new ScenesData();
        result.setListInformation(filterList);
        result.setListPageData(onlinesList);
        return result;
    }

    /**
     * Puts mOfflineUrl where online pages carry the fetched url, and an empty string in the last
     * slot.
     */
    private PageData offlinePageData(InformationBase info) {
        PageData data;
        data = new PageData(info.mTitle, info.mNextCaption, info.mExitCaption, info.mOfflineUrl, "");
        return data;
    }

    /**
     * For example, two pages give {'default' : <DefaultData as JSON>,'online' :[<page>,<page>]}.
     * Only the two values come from Gson; the single-quoted keys are literal text.
     */
    private String makeScenes(List<PageData>  listPageData) {
        DefaultData defaultData = new DefaultData();
        Gson gson = new Gson();
        String json = "{'default' : " + gson.toJson(defaultData) + ","
                + "'online' :" + gson.toJson(listPageData) + "}";
        return json;
    }

    /**
     * Keys run from 0 to size-1 in list order so the receiver can rebuild the sequence; an empty
     * list gives an empty map.
     */
    public static HashMap<Integer, InformationBase> informationToSerializable(List<InformationBase> list) {
        HashMap<Integer, InformationBase> infos = new HashMap<Integer, InformationBase>();
        int i = 0;
        for (InformationBase item : list) {
            infos.put(i, item);
            i++;
        }
        return infos;
    }

    /**
     * Clears each default source's whole preference file, including seen ids and once flags. apply
     * writes asynchronously.
     */
    public void reset(Context context) {
        AppInformation appinfo = new AppInformation(context);
        TermsInformation terminfo = new TermsInformation(context);
        appinfo.reset();
        terminfo.reset();
    }
}
