package jp.wellavio.appinformationOrg.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.wellavio.appinformationOrg.InfoPages;
import jp.wellavio.appinformationOrg.InformationBase;
import jp.wellavio.appinformationOrg.data.PageData;
import jp.wellavio.appinformationOrg.data.ScenesData;
import jp.wellavio.appinformationOrg.listener.ExistNewInformationNoUpdateListener;
import jp.wellavio.appinformationOrg.localserver.LocalServer;
import jp.wellavio.fotoclip.R;

public class InformationActivity extends AppCompatActivity {

    /**
     * The single WebView from activity_webview. loadPage configures it, and the back key and
     * onLoadResource act on it.
     */
    private WebView webView;
    /**
     * LocalServer is started in onCreate before this is loaded. isOriginalUrl always treats this
     * URL as allowed.
     */
    private final String URL = "http://127.0.0.1:8055/appinformation/infopages.html";
    /**
     * Holds the WebView made for a new-window request only until that window's first page starts.
     * At that point its URL goes to an external app and the view is destroyed and set back to
     * null.
     */
    public WebView mIframeWebView;
    private Date mLinkTapTime;
    private boolean bRead = false;
    /**
     * Built once in onCreate from the pages map. Its list order gives page indexes, its JSON is
     * injected as scenes, and its page URLs feed isOriginalUrl.
     */
    private ScenesData mScenesData;
    private int mCurrentPage;
    /**
     * Created over the app's AssetManager in onCreate and stopped in onDestroy, so each activity
     * instance runs its own server.
     */
    private LocalServer mLocalServer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = (WebView) findViewById(R.id.webView);

        HashMap<Integer, InformationBase> hsMapPages = null;
        if (savedInstanceState != null)
        {
            // The same key that onSaveInstanceState writes.
            hsMapPages = (HashMap<Integer, InformationBase>)savedInstanceState.getSerializable("pages");
        }
        else
        {
            hsMapPages = (HashMap<Integer, InformationBase>) getIntent().getSerializableExtra("pages");
        }
        // The pages map must be present, because getScenesData iterates it without a null check.
        mScenesData = getScenesData(hsMapPages);

        mLocalServer = new LocalServer(getAssets());
        // A failed start is only logged, and the page load still goes ahead.
        try {
            mLocalServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Also installs the custom clients. If it finishes early, the server has still been
        // started, and onDestroy stops it.
        loadPage(URL);
        // Starts the one-second tap guard, so a link tap within the first second is ignored.
        mLinkTapTime = new Date();
    }

    @Override
    protected void onDestroy()
    {
        // Frees port 8055 for the next InformationActivity.
        mLocalServer.stop();
        super.onDestroy();
    }

    /**
     * Writes the scene list back as an Integer-keyed map, the form getScenesData reads when the
     * activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        HashMap<Integer, InformationBase> map = InfoPages.informationToSerializable(mScenesData.getListInformation());
        savedInstanceState.putSerializable("pages", map);
    }

    /**
     * Gives each deserialized page this activity as its context, puts the pages in key order, and
     * lets InfoPages build the scenes from that list.
     */
    private ScenesData getScenesData(HashMap<Integer, InformationBase> hsMapPages)
    {
        List<InformationBase> list = new ArrayList<InformationBase>();
        // Keys must run from 0 to size-1. List position equals the key and is the page index used
        // by mCurrentPage. For example, keys {0,1,2} give list positions 0, 1 and 2.
        for (int i = 0; i < hsMapPages.size(); i++)
        {
            hsMapPages.get(i).setContext(this);
            list.add(hsMapPages.get(i));
        }

        InfoPages info = new InfoPages();
        return info.getScenes(list);
    }

    /**
     * Turns on JavaScript and multiple windows, so that window-open requests reach
     * CustomWebChromeClient.onCreateWindow. It also disables caching and, from API 21, accepts
     * third-party cookies before the load.
     */
    private void loadPage(String strUrl) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        CustomWebViewClient cwvc = new CustomWebViewClient();
        webView.setWebViewClient(cwvc);
        CustomWebChromeClient cwc = new CustomWebChromeClient();
        webView.setWebChromeClient(cwc);


        // The page is laid out at its viewport width and zoomed out to fit the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // LOAD_NO_CACHE and the disabled app cache make every load go to the local server rather
        // than to a stored copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Without scenes (getScenes was interrupted) or scene JSON there is nothing to show, so the
        // activity finishes with RESULT_OK and never loads the URL.
        if (mScenesData == null || mScenesData.getJson() == null)
        {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        webView.loadUrl(strUrl);
    }

    private void setRead(int nPage)
    {
        List<InformationBase> list = mScenesData.getListInformation();
        list.get(nPage).setRead();
        // Called only for its effect; the return value is ignored.
        list.get(nPage).isFirstTime();
    }

    /**
     * Back never reaches super.onKeyDown, so the activity's default back handling is not started
     * from here. The only effect is one step back in WebView history when there is one.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (webView.canGoBack())
            {
                webView.goBack();
            }
            return false;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * onCreateWindow is its only override, so every window-open or target=_blank request ends as
     * an ACTION_VIEW intent for the new window's first URL.
     */
    class CustomWebChromeClient extends WebChromeClient
    {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUser, Message resultMsg)
        {
            // Never added to the layout. It exists only to catch the URL the new window starts
            // loading.
            mIframeWebView = new WebView(InformationActivity.this);

            mIframeWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    // The first page start in the new window carries the target URL, which is
                    // handed to whatever app handles it.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    InformationActivity.this.startActivity(intent);

                    // Tears down the temporary view after the hand-off so it loads nothing itself.
                    // Clients are cleared before destroy, and the field is reset for the next
                    // window.
                    mIframeWebView.stopLoading();
                    mIframeWebView.setWebViewClient(null);
                    mIframeWebView.setWebChromeClient(null);
                    mIframeWebView.destroy();
                    mIframeWebView = null;
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(mIframeWebView, true);
            }

            // The transport must receive the WebView and the message must be sent, or the new
            // window has nothing to load into. Returning true confirms the window was created.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(mIframeWebView);
            resultMsg.sendToTarget();

            return true;
        }
    }

    class CustomWebViewClient extends WebViewClient {
        /**
         * The started, finished and commit-visible overrides only pass through to the default
         * behaviour.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Any load error, including one for a subresource, switches the page to its offline
            // view.
            offline(view);
        }
        /**
         * The older int-based error callback, used by earlier WebView versions, with the same
         * offline fallback.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            offline(view);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        /**
         * Returning true keeps the WebView from navigating to a scheme URL itself. Any other URL
         * gets the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // This handling mirrors the String overload below, and the two must change together.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                String url = request.getUrl().toString();
                switch (url)
                {
                    // Taps are debounced at 1000 ms against mLinkTapTime, which the anchor
                    // handling in onLoadResource also updates. A tap 600 ms after the previous one
                    // is dropped and does not reset the timer.
                    case "link://":
                        Date date = new Date();
                        long time = date.getTime() - mLinkTapTime.getTime();
                        // Example: a tap exactly 1000 ms after the last accepted one passes, since
                        // only time < 1000 is dropped.
                        if (time < 1000)
                        {
                            return true;
                        }
                        mLinkTapTime = date;

                        List<InformationBase> list = mScenesData.getListInformation();
                        // The listener may run later, after this method has returned true. Only
                        // its URL is used, and bExist plays no part here.
                        list.get(mCurrentPage).isExistNewInformationNoUpdate(new ExistNewInformationNoUpdateListener()
                        {
                            @Override
                            public void onResult(boolean bExist, String strURL)
                            {
                                // Only http and https URLs are opened. null or any other scheme
                                // shows a toast instead. runOnUiThread lets the toast show
                                // whichever thread the callback arrives on.
                                if (strURL == null || !(strURL.startsWith("http://") || strURL.startsWith("https://")))
                                {
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            String strMsg = InformationActivity.this.getString(R.string.cannot_connect_internet);
                                            Toast.makeText(InformationActivity.this, strMsg, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }

                                Uri uri = Uri.parse(strURL);
                                // With no activity able to handle the URL, startActivity throws.
                                // The exception is logged and nothing else happens.
                                try
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                        return true;

                    case "read://":
                        setRead(mCurrentPage);
                        return true;

                    case "exit://":
                        setRead(mCurrentPage);

                        try
                        {
                            // Blocks the UI thread for 100 ms between marking the page read and
                            // finishing.
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }

                        // RESULT_OK is set on every exit, whatever page was reached.
                        setResult(Activity.RESULT_OK);
                        finish();
                        return true;

                    default:
                        if (url.contains("page://") == true)
                        {
                            String parts[] = url.split("/");
                            mCurrentPage = Integer.parseInt(parts[parts.length - 1]);
                            return true;
                        }
                }
            }

            // Reached by every URL not matched above, which then loads in the WebView unless
            // onLoadResource stops it.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            switch (url)
            {
                case "link://":
                    Date date = new Date();
                    long time = date.getTime() - mLinkTapTime.getTime();
                    if (time < 1000)
                    {
                        return true;
                    }
                    mLinkTapTime = date;

                    List<InformationBase> list = mScenesData.getListInformation();
                    list.get(mCurrentPage).isExistNewInformationNoUpdate(new ExistNewInformationNoUpdateListener() {
                        @Override
                        public void onResult(boolean bExist, String strURL) {
                            if (strURL == null || !(strURL.startsWith("http://") || strURL.startsWith("https://"))) {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        String strMsg = InformationActivity.this.getString(R.string.cannot_connect_internet);
                                        Toast.makeText(InformationActivity.this, strMsg, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                return;
                            }

                            Uri uri = Uri.parse(strURL);
                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    return true;

                case "read://":
                    setRead(mCurrentPage);
                    return true;

                case "exit://":
                    setRead(mCurrentPage);

                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    setResult(Activity.RESULT_OK);
                    finish();
                    return true;

                default:
                    if (url.contains("page://") == true)
                    {
                        String parts[] = url.split("/");
                        mCurrentPage = Integer.parseInt(parts[parts.length - 1]);
                        return true;
                    }
                    // Ordinary URLs load in the WebView, subject to the filtering in
                    // onLoadResource.
                    return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * Called for each resource the view requests, including pages. It re-injects scenes first,
         * then decides whether the load may go on.
         */
        @Override
        public void onLoadResource(final WebView view, String url)
        {
            // Reassigned on every resource load, so any document loaded into the view sees
            // `scenes`. evaluateJavascript exists only from API 19; older versions use a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                webView.evaluateJavascript("scenes = " + mScenesData.getJson(), new ValueCallback<String>()
                {
                    @Override
                    public void onReceiveValue(String s)
                    {
                    }
                });
            }
            else
            {
                // A javascript: URL runs the assignment in the current document instead of
                // navigating away.
                webView.loadUrl("javascript:scenes = " + mScenesData.getJson());
            }





            // An anchor tap never loads inside the WebView. Taps inside the one-second window are
            // dropped, and HTML targets open externally.
            WebView.HitTestResult hr = view.getHitTestResult();

            // When the last touch hit an anchor, this load is taken as a link tap rather than a
            // page's own resource.
            if (hr != null && hr.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE)
            {
                Date date = new Date();
                long time = date.getTime() - mLinkTapTime.getTime();
                if (time < 1000)
                {
                    view.stopLoading();
                    return;
                }
                mLinkTapTime = date;

                // Only HTML or directory-style targets are sent out. Other anchor targets, such as
                // an image, are just stopped below.
                if (isHtmlUrl(url) == true)
                {
                    final String strUrl = url;
                    // This thread only posts back to the UI thread, where the intent is started.
                    new Thread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            InformationActivity.this.runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {

                                    Uri uri = Uri.parse(strUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    ).start();
                }

                view.stopLoading();
                return;
            }
            else
            {
                // A non-anchor HTML load continues only for a scene page URL or the main URL.
                // Non-HTML resources such as images and scripts are never stopped here.
                if (isHtmlUrl(url) == true)
                {

                    // Example: a link to another site's .html page is stopped, while
                    // infopages.html or a scene's own page URL continues.
                    if (isOriginalUrl(url) == false)
                    {
                        view.stopLoading();
                    }
                }
            }
        }

        /**
         * Calls the page's offline() after 100 ms. The call is posted to the UI thread, where
         * WebView calls must be made.
         */
        private void offline(final WebView view)
        {
            new Thread(new Runnable()
                       {
                           @Override
                           public void run()
                           {
                               try {
                                   Thread.sleep(100);
                               } catch (InterruptedException e) {
                                   e.printStackTrace();
                               }

                               InformationActivity.this.runOnUiThread(new Runnable()
                                                       {
                                                           @Override
                                                           public void run()
                                                           {
                                                               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                                               {
                                                                   view.evaluateJavascript("offline()", null);
                                                               }
                                                               else
                                                               {
                                                                   view.loadUrl("javascript:offline()");
                                                               }
                                                           }
                                                       }
                               );
                           }
                       }
            ).start();
        }

        private boolean isHtmlUrl(String url)
        {
            String strFile = url.substring(url.lastIndexOf( "/" )+1,url.length());

            if (strFile.contentEquals("") == false
                    && strFile.endsWith(".html") == false
                    && strFile.endsWith(".htm") == false)
            {
                return false;
            }

            return true;
        }

        private boolean isOriginalUrl(String url)
        {
            boolean bFind = false;

            if (url.endsWith("/"))
            {
                url = url.substring(0, url.length() - 1);
            }

            List<PageData> list = mScenesData.getListPageData();
            Iterator<PageData> it = list.iterator();
            while(it.hasNext())
            {
                // Each PageData url must be non-null, since endsWith is called on it.
                String strFind = it.next().url;
                if (strFind.endsWith("/"))
                {
                    strFind = strFind.substring(0, strFind.length() - 1);
                }

                if (url.contentEquals(strFind))
                {
                    bFind = true;
                    break;
                }
            }

            if (bFind == false)
            {
                if (url.contentEquals(URL) == false)
                {
                    return false;
                }
            }

            return true;
        }

    }

}
