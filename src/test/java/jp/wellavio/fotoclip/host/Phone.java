/*
 * Plays the device's side for tests. The constructor sets up permissions, Wi-Fi, a MediaStore
 * provider over DCIM and free storage. It then keeps its own stack of ActivityControllers
 * mirroring the app's screens. After every action, settle runs the main looper and turns what the
 * app asked of Robolectric (services started or stopped, activities started, results, finishing)
 * into lifecycle calls, repeating until a round changes nothing. The stopped and covers fields
 * track which screens are in the background and which screen hid which, so home, launch and
 * finishing bring back the right one.
 */
package jp.wellavio.fotoclip.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import jp.wellavio.fotoclip.utils.Utils;

/**
 * The phone's part around the app under Robolectric: permissions granted, Wi-Fi connected, the
 * camera roll (MediaStore over the DCIM folder), free storage, discovery pointed at the stand-in
 * responder, and the activities and services the app starts started for it, with results handed back.
 */
public class Phone {
    /**
     * The host:port written into the magicalfinder.destination property; tests that point it
     * elsewhere restore this value.
     */
    public static final String DISCOVERY = "127.0.0.1:51066";

    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents for other apps (browser, pickers): recorded, answered with RESULT_CANCELED. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Controllers in start order, with the last one on top; settle removes them as they finish.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Filled only for requestCode >= 0. When the child finishes, its result code and intent go to
     * req[0], with req[1] as the original request intent.
     */
    private final Map<Activity, Object[]> requests = new HashMap<>(); // child -> {requester, intent}
    /**
     * One controller per service class name, so a second start of the same class reuses it and
     * only calls startCommand again.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Screens paused and stopped by home or by being covered; launch, or the covering screen
     * finishing, resumes them.
     */
    private final Set<Activity> stopped = new HashSet<>();
    private final Map<Activity, Activity> covers = new HashMap<>(); // started in the front -> the one it stopped

    public Phone() {
        // Set before any app code runs, so discovery goes to DISCOVERY.
        System.setProperty("magicalfinder.destination", DISCOVERY);
        try {
            // Grants every permission the manifest requests, so no permission dialog or denial
            // path is reached.
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        network(true);
        // Registers CameraRoll under the MediaStore authority, so the app's media queries read the
        // DCIM folder.
        Robolectric.setupContentProvider(CameraRoll.class, MediaStore.AUTHORITY);
        foreground(true);
        // free storage: 4 GB on /data and in the app's files
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        ShadowStatFs.registerStats(Utils.getAutoUploadFolder(), 1 << 20, 1 << 20, 1 << 20);
    }

    public static File dcim() {
        // The public DCIM folder that CameraRoll scans and that the photos command copies into.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    }

    /** Wi-Fi connected or not, told to the app's receivers as CONNECTIVITY_ACTION. */
    public void wifi(boolean connected) {
        network(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // settle lets the receivers run and carries out anything they start.
        settle();
    }

    private void network(boolean connected) {
        // When disconnected, the active network is null while the Wi-Fi entry still reports
        // DISCONNECTED, so both kinds of lookup see the same state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
    }

    /** The app's process in the foreground or not, as ActivityManager reports it. */
    public void foreground(boolean fg) {
        // One process entry under the package name; importance is CACHED when the app is not in
        // the foreground.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        p.importance = fg ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(p));
    }

    /** The launcher icon: brings the app back to the front when it runs in the background, else starts it from the manifest's launcher. */
    public Activity launch() {
        // With no screen, a fresh start comes from the launch intent; with the top stopped, it is
        // restarted and resumed; with the top already running, nothing changes.
        if (top() == null) start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        else if (stopped.remove(top())) stack.get(stack.size() - 1).restart().resume();
        settle();
        return top();
    }

    public Activity top() {
        // Null when the stack is empty, which the tests read as the app having closed.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Whether the screen on top is stopped (the app in the background). */
    public boolean stoppedTop() {
        return stopped.contains(top());
    }

    /** The dialog on screen, if any. */
    public static Dialog dialog() {
        // Scans newest first and returns the latest dialog still showing, skipping dismissed ones
        // earlier in the list.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** Home: the app goes to the background. */
    public void home() {
        // stopped.add returns false when the top is already stopped, so pressing home twice does
        // not pause and stop it twice.
        if (top() != null && stopped.add(top())) stack.get(stack.size() - 1).pause().stop();
        settle();
    }

    /** Back: the key goes to the screen on top. */
    public void back() {
        // settle then handles any finish the back press causes.
        top().onBackPressed();
        settle();
    }

    /** Runs the main looper for the given time (background work and delayed messages come in). */
    public void waitFor(long ms) {
        // Real time passes in 50 ms sleeps so worker threads can post to the looper. The do-while
        // settles at least once even for 0 ms, and the final settle handles what arrived during
        // the last sleep.
        long end = System.currentTimeMillis() + ms;
        do {
            settle();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
        settle();
    }

    /** Runs the main looper until the condition holds, for at most ms; tells whether it holds. */
    public boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before each 100 ms wait, so false is returned only once the
        // deadline has passed with the condition still false.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitFor(100);
        }
        return true;
    }

    /** Moves the clock on (delayed messages run at once). */
    public void advance(long ms) {
        // idleFor moves the paused looper's clock forward and runs the messages due within ms,
        // with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    /** Does what the phone does after the app has acted: start, finish, hand back results. */
    public void settle() {
        // Capped at 100 rounds so an app that keeps starting things cannot loop forever. Each
        // round idles the looper first, so posted work runs before the queues are read.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent s;
            while ((s = shadowOf(app).getNextStartedService()) != null) {
                changed = true;
                String cls = s.getComponent().getClassName();
                // The service is created on its first start; each start passes startId 1.
                if (!services.containsKey(cls)) services.put(cls, Robolectric.buildService(load(cls), s).create());
                services.get(cls).startCommand(0, 1);
            }
            while ((s = shadowOf(app).getNextStoppedService()) != null) {
                changed = true;
                // A stop for a service that was never started has no controller and is ignored.
                ServiceController<? extends Service> c = services.remove(s.getComponent().getClassName());
                if (c != null) c.destroy();
            }
            ShadowActivity.IntentForResult r;
            // Only the top activity's for-result starts are read, and requester stays fixed for
            // this round.
            Activity requester = top();
            while (requester != null && (r = shadowOf(requester).getNextStartedActivityForResult()) != null) {
                // The same start is queued on the application as well; dropping it there keeps the
                // loop below from starting the activity a second time.
                shadowOf(app).getNextStartedActivity();
                changed = true;
                // A requestCode below 0 is a plain start, with no result handed back.
                start(r.intent, r.requestCode >= 0 ? requester : null);
            }
            while ((s = shadowOf(app).getNextStartedActivity()) != null) {
                changed = true;
                start(s, null);
            }
            // Walks from top to bottom so that removing index i does not shift the entries still
            // to visit.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (!c.get().isFinishing()) continue;
                changed = true;
                stack.remove(i);
                Object[] req = requests.remove(c.get());
                if (req != null) {
                    ShadowActivity sa = shadowOf(c.get());
                    // The result is delivered before the finishing activity is destroyed, while
                    // its result code and intent can still be read.
                    shadowOf((Activity) req[0]).receiveResult((Intent) req[1], sa.getResultCode(), sa.getResultIntent());
                }
                // Screens already stopped are only destroyed; running ones are paused and stopped
                // first, keeping the lifecycle in order.
                if (!stopped.remove(c.get())) c.pause().stop();
                // The screen beneath comes back only when the finished screen had covered it, was
                // on top (i equals the new size after removal) and the one beneath is stopped. For
                // example, in [A, B] with B covering A, B finishing at i = 1 leaves size 1, so A
                // restarts and resumes.
                if (covers.remove(c.get()) != null && i == stack.size() && i > 0 && stopped.remove(stack.get(i - 1).get())) {
                    stack.get(i - 1).restart().resume(); // it was started in the front: the screen beneath comes back
                }
                c.destroy();
            }
            // The app counts as in the foreground while more screens are stacked than stopped,
            // that is, while at least one is running.
            foreground(stack.size() > stopped.size());
            // A round with no service, activity or finish to handle ends settling.
            if (!changed) return;
        }
    }

    private void start(Intent intent, Activity requester) {
        // An intent with no component or for another package is recorded in outside; a for-result
        // start of that kind is answered as cancelled at once.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            if (requester != null) shadowOf(requester).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        // The top is covered only while it is running; a start while the app is in the background
        // puts the new screen on top without stopping anything or recording a cover.
        ActivityController<? extends Activity> last = stack.isEmpty() || stopped.contains(top()) ? null : stack.get(stack.size() - 1);
        if (last != null) last.pause();
        // setup() takes the new activity through create, start and resume before the previous one
        // stops, after it has paused: the order Android uses.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(load(intent.getComponent().getClassName()), intent).setup();
        if (last != null) {
            last.stop();
            stopped.add(last.get());
            // Records that the new screen hid last, so that finishing the new one brings last
            // back.
            covers.put(c.get(), last.get());
        }
        stack.add(c);
        if (requester != null) requests.put(c.get(), new Object[]{requester, intent});
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> load(String name) {
        try {
            return (Class<T>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MediaStore ("media"): the photos and videos under the DCIM folder. */
    public static class CameraRoll extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The Video URI gets video rows; every other URI is answered with non-video rows.
            boolean video = uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
            MatrixCursor c = new MatrixCursor(projection);
            List<File> files = new ArrayList<>();
            // Each query walks DCIM afresh, so files copied in later show up in the next query.
            collect(dcim(), files);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                // The extension is the text after the last dot, lower-cased, e.g. IMG_1.JPG gives
                // jpg; a name with no dot uses the whole name.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase());
                // A file is skipped when its type is unknown, belongs to the other media kind, or
                // is not among selectionArgs when those are given; the selection text itself is
                // not parsed.
                if (mime == null || mime.startsWith("video") != video
                        || (selectionArgs != null && !Arrays.asList(selectionArgs).contains(mime))) continue;
                Object[] row = new Object[projection.length];
                for (int p = 0; p < projection.length; p++) {
                    switch (projection[p]) {
                        // The id is the file's place in the sorted walk plus one, skipped files
                        // included, so ids stay the same across queries while DCIM is unchanged.
                        case MediaStore.MediaColumns._ID: row[p] = i + 1; break;
                        case MediaStore.MediaColumns.TITLE: row[p] = f.getName(); break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: row[p] = f.getName(); break;
                        case MediaStore.MediaColumns.DATA: row[p] = f.getPath(); break;
                        case MediaStore.MediaColumns.MIME_TYPE: row[p] = mime; break;
                        case MediaStore.MediaColumns.SIZE: row[p] = f.length(); break;
                        case MediaStore.MediaColumns.DATE_TAKEN: row[p] = f.lastModified(); break;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        private static void collect(File dir, List<File> out) {
            File[] list = dir.listFiles();
            // listFiles gives null for a missing folder, which yields no rows.
            if (list == null) return;
            // Sorting keeps row order and ids stable between queries.
            Arrays.sort(list);
            for (File f : list) {
                if (f.isDirectory()) collect(f, out);
                else out.add(f);
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
