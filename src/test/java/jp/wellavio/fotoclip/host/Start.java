/*
 * Runs the app under Robolectric and lets a person, or a command file, act on it as on a phone.
 * The start test starts the JSON host, creates a Phone and launches the app. For each command line
 * it calls the static helpers, settles the Phone, prints the screen as text and draws it to a PNG.
 * The public helpers are used by tests too. All of them look up views through roots, which puts an
 * open dialog first and treats it as modal. Failed lookups throw IllegalStateException, which the
 * command loop prints and survives.
 */
package jp.wellavio.fotoclip.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.wellavio.appinformationOrg.data.PageData;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the app from its launcher with the phone's part played by {@link Phone}, then
 * reads commands (stdin, or the file named by -Dstart.commands) and after each prints the screen
 * and writes target/start/screen-N.png. Run by README's start command; not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Printed once at start and again for any unknown command.
     */
    static final String HELP = "commands: tap <id|text> | type <id|hint|#n> <text> | pick <row no.|text> | open <link> (in a web page) | button <text> | back"
            + " | photos <file|folder> | home | launch | wifi on|off | show | wait [s] | quit";
    /**
     * Screenshot counter, incremented before each file, so the first file is screen-1.png.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        // Headless AWT lets BufferedImage and ImageIO draw the screenshots without a display.
        System.setProperty("java.awt.headless", "true");
        // The JSON host listens on the port named by the http.proxyPort property and serves the
        // stubs/jsonhost/www folder.
        jsonhost.JsonHost.start(Integer.getInteger("http.proxyPort"), new File("stubs/jsonhost/www"));
        Phone phone = new Phone();
        phone.launch();
        print(phone);
        String file = System.getProperty("start.commands");
        // A file named by start.commands is read instead of stdin, so runs can be scripted; the
        // loop ends at end of input or at quit.
        BufferedReader in = new BufferedReader(file != null ? new FileReader(file) : new InputStreamReader(System.in));
        System.out.println(HELP);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            // Splits once: the first word is the command and the rest, spaces kept, is its
            // argument. For example, "type #1 fotoclip" gives type and "#1 fotoclip", which is
            // split again below.
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            try {
                switch (w[0]) {
                    case "tap": tap(phone, arg); break;
                    case "type": {
                        String[] a = arg.split("\\s+", 2);
                        type(phone, a[0], a.length > 1 ? a[1] : "");
                        break;
                    }
                    case "pick": pick(phone, arg); break;
                    case "open": open(phone, arg); break;
                    case "button": button(phone, arg); break;
                    case "back":
                        // Back goes to an open dialog first, as on a phone; with no screen it is
                        // reported as an error.
                        if (Phone.dialog() != null) Phone.dialog().onBackPressed();
                        else if (phone.top() == null) throw new IllegalStateException("no screen");
                        else phone.back();
                        break;
                    case "photos": {
                        File f = new File(arg);
                        if (!f.exists()) throw new IllegalArgumentException("no such file: " + arg);
                        // A folder is copied in as a subfolder of DCIM and a file straight into
                        // DCIM; CameraRoll finds them on its next query.
                        if (f.isDirectory()) FileUtils.copyDirectoryToDirectory(f, Phone.dcim());
                        else FileUtils.copyFileToDirectory(f, Phone.dcim());
                        System.out.println("   copied into " + Phone.dcim());
                        break;
                    }
                    case "home": phone.home(); break;
                    case "launch": phone.launch(); break;
                    // Any argument but off, including none, turns Wi-Fi on.
                    case "wifi": phone.wifi(!arg.equals("off")); break;
                    case "show": break;
                    case "wait": // real time passes, and the phone's clock moves on with it
                        // Seconds may be fractional and default to 1. For example, wait 0.5 gives
                        // 500 ms, run as steps of 200, 200 and 100 ms, each spent first in real
                        // time and then on the looper clock.
                        for (long ms = (long) (1000 * (arg.isEmpty() ? 1 : Double.parseDouble(arg))); ms > 0; ms -= 200) {
                            phone.waitFor(Math.min(200, ms));
                            phone.advance(Math.min(200, ms));
                        }
                        break;
                    case "quit": return;
                    // continue skips settle and print, so an unknown command prints only the help.
                    default: System.out.println(HELP); continue;
                }
                // Runs after every command, even those that settle themselves, so whatever the
                // command set off is carried through before printing.
                phone.settle();
            } catch (RuntimeException | IOException e) {
                System.out.println("! " + e);
            }
            print(phone);
        }
    }

    /** Taps the view with this id name or text (in the dialog when one is open). */
    public static void tap(Phone phone, String key) {
        tap(find(phone, key, false));
        phone.settle();
    }

    /** Presses the open dialog's button with this text. */
    public static void button(Phone phone, String text) {
        Dialog d = Phone.dialog();
        if (d == null) throw new IllegalStateException("no dialog");
        // Only Button views in the dialog's window match, by text ignoring case and outer spaces,
        // by id name or by hint.
        View v = find(d.getWindow().getDecorView(), text, Button.class);
        if (v == null) throw new IllegalStateException("no button " + text);
        tap(v);
        phone.settle();
    }

    /** Types into the field with this id name or hint, or the n-th field on screen for "#n". */
    public static void type(Phone phone, String key, String text) {
        View v = null;
        // For "#n" the fields come from the first root that has any shown EditText, so the dialog
        // when it has fields. n counts from 1, so "#2" is fields.get(1).
        if (key.startsWith("#")) {
            List<View> fields = new ArrayList<>();
            for (View root : roots(phone)) {
                fields(root, fields);
                if (!fields.isEmpty()) break;
            }
            v = fields.get(Integer.parseInt(key.substring(1)) - 1);
        }
        ((EditText) (v != null ? v : find(phone, key, false))).setText(text);
        phone.settle();
    }

    /** Follows a link in the web page on screen, as a tap on it would. */
    public static void open(Phone phone, String url) {
        // The first shown WebView on the top screen; find throws when there is none.
        WebView web = (WebView) find(phone.top().getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
        phone.settle();
    }

    private static void fields(View v, List<View> out) {
        // Hidden subtrees are skipped entirely; fields are collected in layout order, which sets
        // the #n numbering.
        if (!v.isShown()) return;
        if (v instanceof EditText) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), out);
    }

    /** The text of the view with this id name on screen (null when there is none). */
    public static String text(Phone phone, String id) {
        try {
            // find throws when the view is absent, which becomes null here so tests can poll with
            // until; a view that is not a TextView still fails the cast.
            return ((TextView) find(phone, id, false)).getText().toString();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** As a finger: the touch goes to the nearest clickable view up from this one. */
    private static void tap(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // The climb above stops at the first clickable ancestor or at the top of the tree; a
        // disabled target throws.
        if (!v.isEnabled()) throw new IllegalStateException("disabled: " + name(v));
        // The checked state is read first because a CompoundButton can toggle while performClick
        // returns false; a change of state then counts as a tap that did something.
        boolean checked = v instanceof CompoundButton && ((CompoundButton) v).isChecked();
        if (!v.performClick() && !(v instanceof CompoundButton && ((CompoundButton) v).isChecked() != checked)) {
            throw new IllegalStateException("nothing happens on " + name(v));
        }
    }

    private static List<View> roots(Phone phone) {
        // Dialog root first, then the top screen's; the list is empty when neither exists.
        List<View> roots = new ArrayList<>();
        Dialog d = Phone.dialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        if (phone.top() != null) roots.add(phone.top().getWindow().getDecorView());
        return roots;
    }

    private static View find(Phone phone, String key, boolean dialogOnly) {
        List<View> roots = roots(phone);
        // dialogOnly requires a dialog and then searches only roots[0], which is that dialog.
        if (dialogOnly && Phone.dialog() == null) throw new IllegalStateException("no dialog");
        for (View root : dialogOnly ? roots.subList(0, 1) : roots) {
            View v = find(root, key);
            if (v != null) return v;
            if (!dialogOnly && Phone.dialog() != null) break; // a dialog is modal
        }
        throw new IllegalStateException("not on screen: " + key);
    }

    private static View find(View v, String key) {
        return find(v, key, View.class);
    }

    private static View find(View v, String key, Class<?> cls) {
        // A view that is not shown, or is scrolled out of its parent's sight, never matches, and
        // neither do its children.
        if (!v.isShown() || offScreen(v)) return null;
        // A view matches on its id entry name exactly, on its text ignoring case and outer spaces,
        // or on its hint exactly; for example, the key OK also matches a button that reads ok.
        if (cls.isInstance(v) && (key.equals(name(v)) || (v instanceof TextView && (key.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                || (((TextView) v).getHint() != null && key.equals(((TextView) v).getHint().toString())))))) return v;
        // List rows are not searched here; pick and row reach them.
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), key, cls);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Picks the list row with this number or text. */
    public static void pick(Phone phone, String key) {
        for (View root : roots(phone)) {
            AdapterView<?> list = list(root);
            if (list == null && Phone.dialog() != null) break; // a dialog is modal
            if (list == null) continue;
            // A number is a row position only when it is below getCount; otherwise, like any text,
            // it picks the first row whose text contains it. With 3 rows, "1" is row 1, but "7" is
            // searched for as text.
            int pos = key.matches("\\d+") && Integer.parseInt(key) < list.getCount() ? Integer.parseInt(key) : -1;
            for (int i = 0; i < list.getCount() && pos < 0; i++) {
                if (rowText(list, i).contains(key)) pos = i;
            }
            if (pos < 0) throw new IllegalStateException("no row " + key);
            // The visible child is used when the row is on screen; otherwise the adapter builds a
            // detached view for the click.
            View row = list.getChildAt(pos - list.getFirstVisiblePosition());
            list.performItemClick(row != null ? row : list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
            phone.settle();
            return;
        }
        throw new IllegalStateException("no list on screen");
    }

    private static View find(View v, Class<?> cls) {
        if (cls.isInstance(v) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        // Only the root call reports failure, so nested calls return null and the search goes on;
        // the message suits open, the only caller.
        if (v == v.getRootView()) throw new IllegalStateException("no web page on screen");
        return null;
    }

    /** The page's text and links, as the web view would show them. */
    private static String page(View v, String url, String indent) {
        // No URL loaded yet gives no page text.
        if (url == null) return "";
        String html;
        try (InputStream in = url.startsWith("file:///android_asset/")
                ? v.getContext().getAssets().open(url.substring("file:///android_asset/".length()))
                : openHttp(url)) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return indent + "(cannot load: " + e + ")\n";
        }
        StringBuilder out = new StringBuilder();
        // what the page's own style hides (#id { ... display: none }) is not shown
        Matcher hidden = Pattern.compile("#([\\w-]+)\\s*\\{[^}]*display:\\s*none").matcher(html);
        while (hidden.find()) html = html.replaceAll("(?is)<(\\w+)[^>]*\\bid=[\"']" + hidden.group(1) + "[\"'][^>]*>.*?</\\1>", " ");
        // After the hidden elements are cut, script, style and title contents go, then all tags;
        // &nbsp; and runs of whitespace collapse to single spaces.
        String text = html.replaceAll("(?is)<(script|style|title)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ")
                .replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
        // Text is capped at 800 characters, with " ..." after a cut.
        out.append(indent).append(text.length() > 800 ? text.substring(0, 800) + " ..." : text).append('\n');
        // Links are listed from the HTML with hidden parts already removed, so the printed ones
        // can be passed to open.
        Matcher m = Pattern.compile("href=[\"']([^\"']+)").matcher(html);
        while (m.find()) out.append(indent).append("link ").append(m.group(1)).append('\n');
        return out.toString();
    }

    private static InputStream openHttp(String url) throws IOException {
        // 2 s to connect and 2 s per read keep an unreachable host from holding up the print for
        // long.
        URLConnection c = new URL(url).openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        return c.getInputStream();
    }

    /** The texts of row n of the list on screen. */
    public static String row(Phone phone, int n) {
        for (View root : roots(phone)) {
            AdapterView<?> list = list(root);
            // Takes the first list found under the dialog or the screen; unlike pick, a dialog
            // with no list does not stop the search of the screen below.
            if (list != null) return rowText(list, n);
        }
        throw new IllegalStateException("no list on screen");
    }

    private static AdapterView<?> list(View v) {
        // Depth-first: the first shown AdapterView wins, and its rows are not searched further.
        if (!v.isShown()) return null;
        if (v instanceof AdapterView) return (AdapterView<?>) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    private static String rowText(AdapterView<?> list, int pos) {
        // The visible child when the row is on screen, otherwise a detached view built by the
        // adapter.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        StringBuilder sb = new StringBuilder(), images = new StringBuilder();
        texts(row != null ? row : list.getAdapter().getView(pos, null, list), sb, images);
        // Texts come first, then images, each joined by " | "; a row with the text photo and an
        // image named icon reads "photo | icon: ...".
        return sb.append(sb.length() > 0 && images.length() > 0 ? " | " : "").append(images).toString();
    }

    /** The row's texts, then its images. */
    private static void texts(View v, StringBuilder sb, StringBuilder images) {
        // Checks only the view's own visibility, not isShown, because a detached row has no shown
        // parent.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing; images go into a separate builder so they come after all
        // the texts.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        } else if (v instanceof ImageView) {
            images.append(images.length() > 0 ? " | " : "").append(image((ImageView) v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb, images);
        }
    }

    /** An image on screen: id name, content description, and what it shows (a drawable by name, or a picture's size). */
    private static String image(ImageView v) {
        // Falls back to "image" when the view has no id entry name.
        StringBuilder sb = new StringBuilder(name(v).isEmpty() ? "image" : name(v)).append(':');
        if (v.getContentDescription() != null) sb.append(" \"").append(v.getContentDescription()).append('"');
        Drawable d = v.getDrawable();
        Bitmap b = bitmap(v);
        // The resource id comes from the shadow, except for a BitmapDrawable without a bitmap,
        // which gives 0. A resource id prints its entry name; otherwise a bitmap prints its size,
        // as in picture 400x300.
        int res = d == null || (d instanceof BitmapDrawable && b == null) ? 0 : shadowOf(d).getCreatedFromResId();
        if (res > 0) sb.append(' ').append(v.getResources().getResourceEntryName(res));
        else if (b != null) sb.append(" picture ").append(b.getWidth()).append('x').append(b.getHeight());
        return sb.toString();
    }

    private static Bitmap bitmap(ImageView v) {
        Drawable d = v.getDrawable();
        if (d instanceof LayerDrawable) d = ((LayerDrawable) d).getDrawable(((LayerDrawable) d).getNumberOfLayers() - 1); // a fade-in
        // Any other drawable has no bitmap, so it is described only by its resource name and drawn
        // as a grey box.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /** The scenes InformationActivity hands to the page: each page's caption and URL. */
    private static String scenes(WebView v, String indent) {
        WebViewClient client = shadowOf(v).getWebViewClient();
        // When nothing has been evaluated yet, the client's onLoadResource is called with the last
        // URL so it can evaluate its script.
        if (client != null && shadowOf(v).getLastEvaluatedJavascript() == null) client.onLoadResource(v, shadowOf(v).getLastLoadedUrl()); // the engine loads the page
        String js = shadowOf(v).getLastEvaluatedJavascript();
        // Only JavaScript of the form scenes = {...} is read; anything else gives no scene lines.
        if (js == null || !js.startsWith("scenes = ")) return "";
        StringBuilder out = new StringBuilder();
        // The JSON object's online array is read as PageData, each entry with a caption and a url.
        PageData[] pages = new Gson().fromJson(JsonParser.parseString(js.substring("scenes = ".length())).getAsJsonObject().get("online"), PageData[].class);
        for (int n = 0; n < pages.length; n++) {
            String url = pages[n].url == null ? "" : pages[n].url;
            // Null captions and URLs print as empty; a URL over 60 characters keeps its first 57
            // plus "...", 60 in all.
            out.append(indent).append("scene ").append(n).append(": ").append(pages[n].caption == null ? "" : pages[n].caption)
                    .append(" <").append(url.length() > 60 ? url.substring(0, 57) + "..." : url).append(">\n");
        }
        return out.toString();
    }

    static String name(View v) {
        // A view without an id, or with an id that is not a resource, gets the empty name.
        if (v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }

    /** A page scrolled out of its parent's sight (the viewer's next photo). */
    private static boolean offScreen(View v) {
        // Only a parent with a width can scroll a child out of sight; a view without a parent
        // View, or with a zero-width parent, counts as on screen.
        if (!(v.getParent() instanceof View) || ((View) v.getParent()).getWidth() == 0) return false;
        View p = (View) v.getParent();
        // Off screen when wholly left or right of the parent's scrolled window. For example, with
        // a parent 360 wide scrolled to 360, a page from 0 to 360 has right <= 360 and is off
        // screen.
        return v.getWidth() > 0 && (v.getRight() <= p.getScrollX() || v.getLeft() >= p.getScrollX() + p.getWidth());
    }

    private static void describe(View v, String indent, StringBuilder out) {
        if (!v.isShown() || offScreen(v)) return;
        String id = name(v);
        // A list prints its row count and at most its first 50 rows, each through rowText, and is
        // not descended into.
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            out.append(indent).append("list ").append(id).append(" (").append(list.getCount()).append(" rows)\n");
            for (int i = 0; i < list.getCount() && i < 50; i++) {
                out.append(indent).append("  [").append(i).append("] ").append(rowText(list, i)).append('\n');
            }
            return;
        }
        if (v instanceof WebView) {
            // A web view prints its loaded URL, then its scenes and page text indented two more
            // spaces.
            String url = shadowOf((WebView) v).getLastLoadedUrl();
            out.append(indent).append(id).append(": web page ").append(url).append('\n').append(scenes((WebView) v, indent + "  "))
                    .append(page(v, url, indent + "  "));
        } else if (v instanceof ImageView) {
            out.append(indent).append(image((ImageView) v)).append('\n');
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            // The kind tag marks fields, switches by their state, and buttons; plain TextViews get
            // none.
            String kind = v instanceof EditText ? "field " : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[on] " : "[off] ")
                    : v instanceof Button ? "button " : "";
            // Empty labels are left out, but empty fields and buttons are printed, so they can
            // still be typed into or tapped by id.
            if (t.getText().length() > 0 || v instanceof EditText || v instanceof Button) {
                out.append(indent).append(id.isEmpty() ? "" : id + ": ").append(kind).append('"').append(t.getText()).append('"')
                        .append(v instanceof EditText && t.getHint() != null ? " hint \"" + t.getHint() + "\"" : "")
                        .append(v.isEnabled() ? "" : " (disabled)").append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), indent, out);
        }
    }

    private void print(Phone phone) throws Exception {
        StringBuilder out = new StringBuilder();
        Activity top = phone.top();
        // The header names the top activity's class and whether it is stopped.
        out.append("== ").append(top == null ? "(no screen)" : top.getClass().getSimpleName() + (phone.stoppedTop() ? " (in the background)" : "")).append('\n');
        while (!phone.outside.isEmpty()) out.append("   sent outside the app: ").append(phone.outside.remove(0)).append('\n');
        if (top != null) describe(top.getWindow().getDecorView(), "   ", out);
        Dialog d = Phone.dialog();
        if (d != null) {
            out.append("-- dialog\n");
            describe(d.getWindow().getDecorView(), "   ", out);
        }
        // Each print writes a new numbered PNG under target/start.
        File png = new File("target/start/screen-" + (++shot) + ".png");
        png.getParentFile().mkdirs();
        // A white 360 by 640 canvas; views are scaled to its width.
        BufferedImage img = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 360, 640);
        List<View> roots = roots(phone);
        // Roots are drawn from last to first, so the screen goes down before the dialog. When a
        // dialog is open, the dimming layer goes on just before root 0, the dialog.
        for (int i = roots.size() - 1; i >= 0; i--) draw(roots.get(i), g, i == 0 && d != null);
        ImageIO.write(img, "png", png);
        out.append("   (").append(png.getPath()).append(")");
        System.out.println(out);
    }

    /** A plain drawing of the views: boxes, the pictures images hold (else grey), buttons blue, texts. */
    private static void draw(View root, Graphics2D g, boolean dialog) {
        // The scale maps the root's width to 360; a 1080-wide root gives 1/3. Math.max keeps a
        // zero-width root from causing a division by zero.
        float scale = 360f / Math.max(1, root.getRootView().getWidth());
        if (dialog) {
            g.setColor(new Color(0, 0, 0, 100));
            g.fillRect(0, 0, 360, 640);
        }
        draw(root, g, scale);
    }

    private static void draw(View v, Graphics2D g, float s) {
        // A view that is not VISIBLE is left out along with its children.
        if (v.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // Position and size are scaled alike and cut to whole pixels.
        int x = (int) (at[0] * s), y = (int) (at[1] * s), w = (int) (v.getWidth() * s), h = (int) (v.getHeight() * s);
        // Only plain colour backgrounds are painted, with their alpha kept.
        if (v.getBackground() instanceof ColorDrawable) {
            g.setColor(new Color(((ColorDrawable) v.getBackground()).getColor(), true));
            g.fillRect(x, y, w, h);
        }
        Bitmap b = v instanceof ImageView ? bitmap((ImageView) v) : null;
        // Buttons get a flat light blue box whatever their own background.
        if (v instanceof Button) {
            g.setColor(new Color(200, 220, 245));
            g.fillRect(x, y, w, h);
        } else if (b != null && w > 0 && h > 0) {
            int[] px = new int[b.getWidth() * b.getHeight()];
            b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            BufferedImage pic = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
            pic.setRGB(0, 0, b.getWidth(), b.getHeight(), px, 0, b.getWidth());
            // The fit keeps the aspect ratio. A 400x200 picture in a 120x90 box gives min(0.3,
            // 0.45) = 0.3, so it is drawn 120x60 with 15 px above and below.
            float fit = Math.min((float) w / b.getWidth(), (float) h / b.getHeight()); // fitted, centred
            int pw = (int) (b.getWidth() * fit), ph = (int) (b.getHeight() * fit);
            g.drawImage(pic, x + (w - pw) / 2, y + (h - ph) / 2, pw, ph, null);
        } else if (v instanceof ImageView) {
            g.setColor(new Color(225, 225, 225));
            g.fillRect(x, y, w, h);
        }
        if (v instanceof TextView || v instanceof ImageView || v instanceof AdapterView || v instanceof WebView) {
            g.setColor(Color.LIGHT_GRAY);
            g.drawRect(x, y, w, h);
        }
        if (v instanceof TextView) {
            // Disabled text is grey, button text black, and other text keeps the view's own
            // colour.
            g.setColor(!v.isEnabled() ? Color.GRAY : v instanceof Button ? Color.BLACK : new Color(((TextView) v).getCurrentTextColor(), true));
            int line = 0;
            // One drawString call per line, 14 px apart, because drawString does not break lines.
            for (String t : ((TextView) v).getText().toString().split("\n")) {
                g.drawString(t, x + 3, y + 14 + 14 * line++);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) draw(((ViewGroup) v).getChildAt(i), g, s);
        }
    }
}
