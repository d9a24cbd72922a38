package jp.wellavio.fotoclip.view.photo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import com.zennolor.samba.FileInfo;
import com.zennolor.samba.SmbCifs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.wellavio.fotoclip.MainActivity;
import jp.wellavio.fotoclip.R;
import jp.wellavio.fotoclip.model.NasSettings;
import jp.wellavio.fotoclip.model.util.Licenses;
import jp.wellavio.fotoclip.utils.Utils;
import jp.wellavio.fotoclip.utils.imagecache.ImageCache;

/** The NAS gallery (issue 7) against the stand-in NAS, through MainActivity and FrgThumbList. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Folder name inside the share; it is also the NAS path saved in setUp, so the app and the
     * test file helpers address the same directory.
     */
    private static final String BASE = "Fotoclip_gallerytest";
    private static final File NAS = new File("/srv/fotoclip-nas/photo", BASE);
    /**
     * Relative prefix of the thumbnail folder; thumbnails are named after the original's year and
     * month folders plus its file name, with dashes between.
     */
    private static final String THUMBS = ".Fotoclip_Thumbnail/";

    private Context ctx;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // ImageIO and BufferedImage in jpeg() must run without a display.
        System.setProperty("java.awt.headless", "true");
        ctx = RuntimeEnvironment.getApplication();
        // Clears files left by an earlier run that stopped before tearDown.
        deleteTree(NAS);
        // agree to the licence as LicenseActivity's Agree button does
        Licenses lic = Licenses.load(ctx);
        lic.setLicenseAgreement(true);
        lic.setLicenseVersionName(lic.getVersionName(ctx));
        // The stored document version is read from the app's own manifest metadata, so the licence
        // check sees the current version and does not show the licence screen again.
        lic.setLicenseDocumentVersion(ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("documentVersion"));
        lic.save(ctx);
        NasSettings nas = new NasSettings();
        // Starts from empty settings so nothing saved by another test leaks into this one.
        nas.clear();
        nas.setIp("127.0.0.1");
        // The MAC, user name and share path reappear in the jump URI that
        // jumpOpensTheCompanionAppOrElseItsStorePage expects.
        nas.setMac("00:11:22:33:44:55");
        nas.setName("FOTOCLIP-NAS");
        nas.setUsername("fotoclip");
        nas.setPassword("fotoclip");
        nas.setShare("photo");
        nas.setPath(BASE);
        nas.save(ctx);
        // the user has let the app write to storage
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Reports the data directory as 1<<20 (1048576) blocks, all free and available, so storage
        // checks see free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // the backup's layout, oldest first: a, clip, b (with thumbnails), c (none yet); a's creation
        // time has a digit less than the others'
        securityFile(Utils.getSerial_UUID(ctx));
        // Newest-first, the grid lists c, b, clip, a, so positions 0 to 3 in the tests refer to
        // them in that order; c has no thumbnail yet.
        put("1900年/03月/a.jpg", jpeg(640, 480));
        put(THUMBS + "thumbnail_1900年-03月-a.jpg", jpeg(200, 200));
        put("2016年/04月/clip.mp4", video());
        put(THUMBS + "thumbnail_2016年-04月-clip.mp4.jpg", jpeg(200, 200));
        put("2016年/05月/b.jpg", jpeg(480, 640));
        put(THUMBS + "thumbnail_2016年-05月-b.jpg", jpeg(200, 200));
        put("2016年/06月/c.jpg", jpeg(800, 600));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Runs the lifecycle to the end so the activity's cleanup runs before the folder it
            // used is deleted.
            controller.pause().stop().destroy();
        }
        deleteTree(NAS);
    }

    @Test
    public void galleryListsNewestFirstAndUploadsAMissingThumbnail() throws Exception {
        GridView grid = startGallery();
        // For c, which has no thumbnail, the grid item carries the original's name; the others
        // carry their thumbnail names.
        assertEquals(List.of("c.jpg", "thumbnail_2016年-05月-b.jpg", "thumbnail_2016年-04月-clip.mp4.jpg",
                "thumbnail_1900年-03月-a.jpg"), names(grid));
        File made = new File(NAS, THUMBS + "thumbnail_2016年-06月-c.jpg");
        // The app makes c's thumbnail itself and writes it to the NAS; waitFor fails the test if
        // the file stays empty for 20 seconds.
        waitFor(() -> made.length() > 0, 20000);
    }

    @Test
    public void folderOfAnotherDeviceShowsNasNotFound() throws Exception {
        securityFile("another-device");
        // Built directly rather than through startGallery, because the grid never fills here and
        // startGallery would time out.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> dialogSaying(ctx.getString(R.string.dialog_search_nas_none)) != null, 10000);
        GridView grid = controller.get().findViewById(R.id.grView);
        // Either no adapter was set or it is empty: no item from the rejected folder may appear.
        assertTrue(grid.getAdapter() == null || grid.getAdapter().getCount() == 0);
    }

    @Test
    public void tappedThumbnailOpensTheOriginalAndSwipeShowsTheNext() throws Exception {
        GridView grid = startGallery();
        tapCell(grid, 0);
        // The viewer downloads originals into this cache folder; comparing bytes proves it fetched
        // the full original, not the thumbnail.
        File download = new File(ctx.getExternalCacheDir(), "Download");
        waitFor(() -> shownBitmap(0) != null, 15000);
        assertArrayEquals(Files.readAllBytes(new File(NAS, "2016年/06月/c.jpg").toPath()),
                Files.readAllBytes(new File(download, "c.jpg").toPath()));
        assertTrue(shownBitmap(0).getWidth() > shownBitmap(0).getHeight()); // c is 800x600

        ViewPager pager = controller.get().findViewById(R.id.pager);
        // Page 1 is b, the next item after c in newest-first order.
        pager.setCurrentItem(1);
        waitFor(() -> shownBitmap(1) != null, 15000);
        assertEquals("b.jpg", ((TextView) controller.get().findViewById(R.id.tvTitle)).getText().toString());
        assertArrayEquals(Files.readAllBytes(new File(NAS, "2016年/05月/b.jpg").toPath()),
                Files.readAllBytes(new File(download, "b.jpg").toPath()));
        assertTrue(shownBitmap(1).getWidth() < shownBitmap(1).getHeight()); // b is 480x640
    }

    @Test
    public void playButtonStreamsTheVideoFromTheLocalServerAndDoneStopsIt() throws Exception {
        // Wi-Fi is reported connected before the play tap, and the returned activity is kept for
        // the Done click later.
        MainActivity activity = wifiOn(startGallery());
        View play = videoPage(2);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();

        waitFor(() -> player() != null && player().getPlaybackState() == ExoPlayer.STATE_READY, 20000);
        // READY only once the whole body has come over HTTP; the server serves the NAS file
        byte[] served = readUrl("http://127.0.0.1:8000/" + URLEncoder.encode(BASE + "/2016年/04月", "UTF-8")
                .replace("%2F", "/") + "/clip.mp4");
        assertArrayEquals(Files.readAllBytes(new File(NAS, "2016年/04月/clip.mp4").toPath()), served);

        activity.findViewById(R.id.btnDone).performClick();
        waitFor(() -> videoViewer() == null, 10000);
        // A refused connection to port 8000 is the expected result; any accepted connection fails
        // the test.
        try (Socket socket = new Socket("127.0.0.1", 8000)) {
            throw new AssertionError("the streaming server still listens");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void videoPlaysAgainWhenTheAppComesBackFromTheBackground() throws Exception {
        wifiOn(startGallery());
        videoPage(2).performClick();
        waitFor(() -> player() != null && player().getPlaybackState() == ExoPlayer.STATE_READY, 20000);
        // Stopping and restarting the controller acts like leaving the app and returning to it.
        controller.pause().stop(); // home
        controller.restart().resume(); // launch
        waitFor(() -> player().getPlaybackState() == ExoPlayer.STATE_READY, 20000);
    }

    @Test
    public void doneClosesTheVideoViewerAfterALogonThatFailedInTheBackground() throws Exception {
        wifiOn(startGallery());
        View play = videoPage(2);
        // Waits until the page has finished loading with the old password, so only the play tap's
        // logon uses the changed one.
        waitFor(() -> page(2).getView().findViewById(R.id.progressBar).getVisibility() == View.GONE, 15000);
        NasSettings nas = NasSettings.load(ctx);
        nas.setPassword("changed");
        nas.save(ctx);
        play.performClick();
        // The app is sent to the background before the logon fails, so the failure dialog is
        // raised while the activity is stopped.
        controller.pause().stop(); // home
        waitFor(() -> dialogSaying(ctx.getString(R.string.viewer_list_share_logon_failed)) != null, 15000);
        controller.restart().resume(); // launch
        // Done must still close the viewer once the app is back in front.
        click(R.id.btnDone);
        waitFor(() -> videoViewer() == null, 10000);
    }

    @Test
    public void selectedItemsDownloadIntoFotoclipDlWithASuffixOnAClash() throws Exception {
        GridView grid = startGallery();
        File dl = new File(Environment.getExternalStorageDirectory(), "Fotoclip_DL");
        dl.mkdirs();
        // A b.jpg already in Fotoclip_DL forces the download to pick another name; the asserts
        // expect b_1.jpg and an unchanged b.jpg.
        Files.write(new File(dl, "b.jpg").toPath(), "older".getBytes(UTF_8));
        // Positions 1 and 2 are b and clip.
        select(grid, 1, 2);
        click(R.id.btn_download);
        confirm(R.string.viewer_list_download_message);
        // Waits for the completion dialog that reports 2 done and 0 failed.
        waitFor(() -> dialogSaying(counts(R.string.viewer_list_download_complete_message, 2, 0)) != null, 20000);
        assertArrayEquals(nas("2016年/05月/b.jpg"), Files.readAllBytes(new File(dl, "b_1.jpg").toPath()));
        assertArrayEquals("older".getBytes(UTF_8), Files.readAllBytes(new File(dl, "b.jpg").toPath()));
        assertArrayEquals(nas("2016年/04月/clip.mp4"), Files.readAllBytes(new File(dl, "clip.mp4").toPath()));
    }

    @Test
    public void selectedItemsShareThroughAChooserAndItsResultReachesTheGallery() throws Exception {
        // a name with a hyphen, newest of all
        put("2016年/07月/my-photo.jpg", jpeg(640, 480));
        put(THUMBS + "thumbnail_2016年-07月-my-photo.jpg", jpeg(200, 200));
        GridView grid = startGallery();
        MainActivity activity = controller.get();
        // With my-photo newest the order is my-photo, c, b, clip, a, so 0, 2 and 3 pick my-photo,
        // b and clip, the order the URI asserts expect.
        select(grid, 0, 2, 3);
        click(R.id.btn_share);
        ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        waitFor(() -> { // (the start also opens the information page; skip it)
            // Drains every intent started for a result and keeps the chooser; a non-null chooser
            // ends the wait.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(r.intent.getAction())) {
                    chooser[0] = r;
                }
            }
            return chooser[0] != null;
        }, 20000);
        ShadowActivity.IntentForResult started = chooser[0];
        // The chooser wraps the real send intent in its EXTRA_INTENT extra.
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("jp.wellavio.fotoclip.provider", uri.getAuthority());
        }
        assertTrue(uris.get(0).getPath().endsWith("/my-photo.jpg"));
        assertTrue(uris.get(1).getPath().endsWith("/b.jpg"));
        // the video goes out as a file of its own in Fotoclip_Share
        assertTrue(uris.get(2).getPath().endsWith("/clip.mp4"));
        File video = new File(Environment.getExternalStorageDirectory(), "Fotoclip_Share/clip.mp4");
        assertArrayEquals(nas("2016年/04月/clip.mp4"), Files.readAllBytes(video.toPath()));

        // the chooser's result comes back to FrgThumbList.onActivityResult, which clears tmpDownload
        File leftover = new File(activity.getExternalCacheDir(), "tmpDownload/leftover");
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), new byte[1]);
        // Hands the chooser's result back to the activity as the system would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertFalse(leftover.exists());
    }

    @Test
    public void selectedItemsAreDeletedWithThumbnailsAndCacheAndTheListReloads() throws Exception {
        GridView grid = startGallery();
        // the grid has cached b's thumbnail on disk under its cell key
        String key = ImageCache.hashKeyForDisk(BASE + "/.Fotoclip_Thumbnail-Split-thumbnail_2016年-05月-b.jpg");
        File cacheEntry = new File(ImageCache.getDiskCacheDir(ctx, "thumbs"), key + ".0");
        // Waits for the grid to write the entry first, so the later check shows that the delete
        // removed it.
        waitFor(cacheEntry::exists, 20000);
        // Positions 1 and 2 are b and clip, both of which have thumbnails.
        select(grid, 1, 2);
        click(R.id.btn_delete);
        confirm(R.string.viewer_list_delete_message);
        waitFor(() -> dialogSaying(counts(R.string.viewer_list_delete_complete_message, 2, 0)) != null, 20000);
        for (String gone : new String[]{"2016年/05月/b.jpg", THUMBS + "thumbnail_2016年-05月-b.jpg",
                "2016年/04月/clip.mp4", THUMBS + "thumbnail_2016年-04月-clip.mp4.jpg"}) {
            assertFalse(gone, new File(NAS, gone).exists());
        }
        assertTrue(new File(NAS, "1900年/03月/a.jpg").exists());
        assertFalse(cacheEntry.exists());
        // After the reload only c and a are left, so a, newest-first, sits at index 1.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 15000);
        assertEquals("thumbnail_1900年-03月-a.jpg", names(grid).get(1));
    }

    @Test
    public void jumpOpensTheCompanionAppOrElseItsStorePage() throws Exception {
        startGallery();
        MainActivity activity = controller.get();
        // With activity checking on, an intent that nothing resolves throws instead of being
        // recorded, so whichever handler is installed decides where jump goes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri store = Uri.parse("market://details?id=" + ctx.getString(R.string.fotogenic_package_name));
        Uri app = Uri.parse(ctx.getString(R.string.jump_scheme_for_rlf, "00:11:22:33:44:55", "fotoclip", "/photo/" + BASE + "/"));
        // Only the store URI resolves yet, so jump must fall back to the store page.
        installHandler(store, "com.android.vending");
        click(R.id.btn_jump);
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getData());

        // Once the companion scheme resolves, jump must open it with ACTION_VIEW instead of the
        // store.
        installHandler(app, "jp.wellavio.fotogenic");
        click(R.id.btn_jump);
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals(app, jump.getData());
    }

    @Test
    public void gridKeepsCachingAfterTheViewerHasClosedTheCacheTheyShare() throws Exception {
        GridView grid = startGallery();
        // Waits for c's thumbnail to exist on the NAS, so later thumbnail loads of c come from the
        // NAS.
        waitFor(() -> new File(NAS, THUMBS + "thumbnail_2016年-06月-c.jpg").length() > 0, 20000);
        tapCell(grid, 0);
        waitFor(() -> shownBitmap(0) != null, 15000);
        click(R.id.btnImageBack);
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.flFragment) instanceof FrgThumbList, 5000);
        // The reload after the viewer has closed makes the grid load thumbnails again; a new cache
        // entry for c shows the grid can still write to the cache.
        click(R.id.btnReload);
        String key = ImageCache.hashKeyForDisk(BASE + "/.Fotoclip_Thumbnail-Split-thumbnail_2016年-06月-c.jpg");
        waitFor(() -> new File(ImageCache.getDiskCacheDir(ctx, "thumbs"), key + ".0").exists(), 20000);
    }

    @Test
    public void viewerReportsAnOriginalGoneFromTheNasAndGoesBack() throws Exception {
        GridView grid = startGallery();
        // The original is removed after the grid has listed it, so the viewer's download is the
        // step that fails.
        assertTrue(new File(NAS, "2016年/06月/c.jpg").delete());
        tapCell(grid, 0);
        waitFor(() -> dialogSaying(ctx.getString(R.string.viewer_list_share_downloadFailed)) != null, 15000);
        // Pressing the dialog's positive button must take the user back to the thumbnail list.
        dialogSaying(ctx.getString(R.string.viewer_list_share_downloadFailed)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.flFragment) instanceof FrgThumbList, 5000);
    }

    // ---- helpers ----

    private void installHandler(Uri uri, String packageName) {
        // A minimal ResolveInfo naming a package and activity, enough for the package manager to
        // resolve an ACTION_VIEW intent for this URI.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        // Runs the main-looper tasks the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Select mode, then tap these cells. */
    private void select(GridView grid, int... positions) {
        click(R.id.btnSelectOption);
        for (int position : positions) {
            tapCell(grid, position);
        }
    }

    /** Presses OK on the shown confirmation with this message. */
    private void confirm(int messageId) {
        AlertDialog dialog = dialogSaying(ctx.getString(messageId));
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String counts(int messageId, int done, int failed) {
        // Fills the message's [0] and [1] placeholders; for example counts(id, 2, 0) puts 2 where
        // [0] stands and 0 where [1] stands.
        return ctx.getString(messageId).replace("[0]", String.valueOf(done)).replace("[1]", String.valueOf(failed));
    }

    private static byte[] nas(String relative) throws Exception {
        return Files.readAllBytes(new File(NAS, relative).toPath());
    }

    private static void tapCell(GridView grid, int position) {
        // Waits until the grid has laid out a child for this position, or fails after 10 seconds.
        waitFor(() -> grid.getChildCount() > position, 10000);
        // Children are indexed from the first visible cell, so position 2 with first visible 0
        // maps to child 2; the position doubles as the item id.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The viewer page for this position, if the pager has made it. */
    private FrgImageDetail page(int position) {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            // Pages are matched by their item_index argument, so a page the pager has not created
            // yet gives null.
            if (f instanceof FrgImageDetail && f.getArguments().getInt("item_index") == position) {
                return (FrgImageDetail) f;
            }
        }
        return null;
    }

    /** The loaded bitmap a viewer page shows (not the loading placeholder), or null. */
    private Bitmap shownBitmap(int position) {
        FrgImageDetail page = page(position);
        if (page == null || page.getView() == null) {
            return null;
        }
        Drawable d = ((ImageView) page.getView().findViewById(R.id.imageView)).getDrawable();
        // The exact-class test turns away any other Drawable type and any BitmapDrawable subclass,
        // so those count as not loaded.
        return d != null && d.getClass() == BitmapDrawable.class ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private FrgVideoViewer videoViewer() {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof FrgVideoViewer) {
                return (FrgVideoViewer) f;
            }
        }
        return null;
    }

    /** Opens the viewer on this video and returns its play button. */
    private View videoPage(int position) {
        GridView grid = controller.get().findViewById(R.id.grView);
        tapCell(grid, position);
        // Waits for the pager to create this page and inflate its view before asking it for the
        // play button.
        waitFor(() -> page(position) != null && page(position).getView() != null, 10000);
        return page(position).getView().findViewById(R.id.btn_video_play);
    }

    /** Wi-Fi is on and connected for the started gallery, whose activity this returns. */
    private MainActivity wifiOn(GridView grid) {
        MainActivity activity = controller.get();
        ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        return activity;
    }

    private SimpleExoPlayer player() {
        FrgVideoViewer viewer = videoViewer();
        // Null until the viewer fragment exists and has a view; otherwise the player attached to
        // its player view, which may also be null.
        return viewer == null || viewer.getView() == null ? null
                : ((SimpleExoPlayerView) viewer.getView().findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * Reads the whole response body over a plain HTTP connection; an error status makes
     * getInputStream throw, which fails the calling test.
     */
    static byte[] readUrl(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    private GridView startGallery() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.grView);
        // Returns only after the NAS listing has given the adapter at least one item, or fails
        // after 15 seconds.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 15000);
        return grid;
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is an SMB FileInfo; only its file name is collected.
            names.add(((FileInfo) grid.getAdapter().getItem(i)).fileName);
        }
        return names;
    }

    /** The shown dialog with this message, or null. */
    static AlertDialog dialogSaying(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Polls until the condition holds and fails with timed out otherwise; callers use it as an
     * assertion.
     */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Moves the main looper's clock on 20 ms and runs what falls due, so posted callbacks
            // and delayed UI work can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so it always gets at least one check
            // even with a zero timeout.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives the app's worker threads time, since idling the looper does
                // not run them.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** .Fotoclip.nsf as the wizard writes it, holding the token of the given device UUID. */
    private static void securityFile(String uuid) throws Exception {
        // Wraps the encrypted token, with its line breaks removed, in a one-string plist array.
        put(".Fotoclip.nsf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist><array><string>"
                + Utils.encryption("Fotoclip_Security_" + uuid).replace("\n", "")
                + "</string></array></plist>").getBytes(UTF_8));
    }

    static void put(String relative, byte[] data) throws Exception {
        File file = new File(NAS, relative);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        // Hands the whole tree to the fotoclip account used by the SMB logon, so the server can
        // read, change and delete what the test wrote.
        new ProcessBuilder("chown", "-R", "fotoclip:fotoclip", NAS.getPath()).start().waitFor();
        // Only originals sit under a year folder; thumbnails and the security file keep their own
        // times.
        if (relative.contains("年/")) {
            // the backup sets an original's creation time to its shooting date (UploadNas)
            String dir = BASE + "/" + relative.substring(0, relative.lastIndexOf('/'));
            String name = relative.substring(relative.lastIndexOf('/') + 1);
            SmbCifs smb = new SmbCifs();
            smb.logon("127.0.0.1", "fotoclip", "fotoclip");
            smb.connectShare("photo");
            FileInfo info = smb.readAttributesFile(dir, 0, name);
            // Takes characters 0-3 (the year digits) and 6-7 (the month digits, after the 年 sign
            // and the slash), then adds day 15 and time 120000.
            String date = relative.substring(0, 4) + relative.substring(6, 8) + "15 120000";
            // The SMB call must report 1, or setup fails before any test runs.
            assertEquals(1, smb.setAttributesFile(dir, 0, name, Utils.getOverwriteFileInfo(info, date)));
            smb.logoff();
        }
    }

    static byte[] jpeg(int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // A single red pixel in an otherwise black image; the width and height are what the
        // viewer's orientation asserts check.
        image.setRGB(w / 2, h / 2, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static byte[] video() {
        // 300 KiB (307200 bytes) from a fixed seed, so every run writes the same bytes.
        byte[] data = new byte[300 * 1024];
        new Random(7).nextBytes(data);
        // Overwrites the first 12 bytes with an MP4 file-type box header (a 4-byte size, ftyp and
        // the brand), so the file starts like an MP4.
        System.arraycopy("\0\0\0\u0018ftypmp42".getBytes(UTF_8), 0, data, 0, 12);
        return data;
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children go first because a non-empty directory cannot be deleted; on a missing path
        // listFiles gives null and the failed delete is ignored.
        file.delete();
    }
}
