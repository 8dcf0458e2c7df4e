/*
 * Tests the web view fragment that hosts pages in the reach and PDF viewer activities, against a
 * local backend server serving a temporary folder. start() launches an activity with url and title
 * extras and caches the web view, its shadow and its client. The tests then call the client
 * directly. They cover link handling, back navigation and the options menu. They also cover PDF
 * detection from response headers and file names; tel, mailto and intent links; and the HTTP auth
 * and SSL dialogs, popups and the file chooser. Files named with a .headers suffix set the
 * response headers the server sends for the file of the same name.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.*;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import backend.BackendServer;

import com.melnofen.community.wcs.ReachParentActivity;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    BackendServer server;
    String base;
    FragmentActivity act;
    WebView web;
    ShadowWebView sw;
    WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // Running AsyncTask work inline makes the fragment's background checks finish on the
        // calling thread before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new BackendServer(tmp.getRoot().toPath(), 0);
        base = server.url();
        // Every test starts with the reach activity loaded, and some call start again for another
        // class.
        start(ReachParentActivity.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    void start(Class<? extends FragmentActivity> c) {
        act = Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c)
                .putExtra("url", base + "a.html").putExtra("title", "T")).setup().get();
        // The fragment sits in the content frame, and its fragment view is the WebView itself.
        web = (WebView) ((WebViewFragment) act.getSupportFragmentManager().findFragmentById(android.R.id.content)).getFragmentView();
        sw = shadowOf(web);
        client = sw.getWebViewClient();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent next() {
        return shadowOf(act).getNextStartedActivity();
    }

    /**
     * Consumes the next started activity, so each expected intent can be checked only once, in the
     * order they were started.
     */
    void opened(String action, String data) {
        Intent i = next();
        assertEquals(action, i.getAction());
        assertEquals(data, i.getDataString());
    }

    void openIn() {
        shadowOf(act).clickMenuItem(R.id.menu_open);
        idle();
    }

    /**
     * Asserts the client leaves the URL to the web view. It then returns whatever was loaded last,
     * which is the document viewer URL when the fragment detects a PDF.
     */
    String link(String path) {
        assertFalse(client.shouldOverrideUrlLoading(web, base + path));
        idle();
        return sw.getLastLoadedUrl();
    }

    /**
     * Builds the expected document viewer URL with the file's full URL encoded into its query.
     */
    String viewer(String path) {
        return "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(base + path);
    }

    Path write(String name, String text) throws Exception {
        return Files.writeString(tmp.getRoot().toPath().resolve(name), text);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Builds an interface proxy whose every method returns value, whatever the method or its
     * arguments.
     */
    static <T> T proxy(Class<T> c, Object value) {
        return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[]{c}, (p, m, a) -> value));
    }

    @Test
    public void loadsWalksBackAndLeaves() {
        // Both activities load the url extra and take the title extra. A back press with history
        // goes back in the web view. The next back press finishes the activity, and the goBack
        // count stays at one.
        for (Class<? extends FragmentActivity> c : List.of(PDFViewer.class, ReachParentActivity.class)) {
            start(c);
            assertEquals(base + "a.html", sw.getLastLoadedUrl());
            assertEquals("T", act.getTitle());
            sw.pushEntryToHistory("a");
            sw.pushEntryToHistory("b");
            act.onBackPressed();
            assertFalse(act.isFinishing());
            sw.pushEntryToHistory("a");
            act.onBackPressed();
            assertEquals(1, sw.getGoBackInvocations());
            assertTrue(act.isFinishing());
        }
    }

    @Test
    public void menuRefreshesAndOpensElsewhere() {
        idle();
        // The refresh item appears only after idling. Clicking it reloads once, and Open in sends
        // the current page to a VIEW intent.
        assertNotNull(shadowOf(act).getOptionsMenu().findItem(R.id.menu_refresh));
        shadowOf(act).clickMenuItem(R.id.menu_refresh);
        assertEquals(1, sw.getReloadInvocations());
        openIn();
        opened(Intent.ACTION_VIEW, base + "a.html");
    }

    @Test
    public void pdfShownThroughViewerAndOpenedByType() throws Exception {
        write("p.jpg", "x");
        write("p.jpg.headers", "Content-Type: application/pdf");
        write("r", "x");
        write("r.headers", "Content-Disposition: attachment; filename=\"r.pdf\"");
        Path pdf = write("d.pdf", "%PDF");
        // A PDF content type alone leaves the page on a.html. An attachment whose filename ends in
        // .pdf, or a path ending in .pdf, is shown through the viewer.
        assertEquals(base + "a.html", link("p.jpg"));
        assertEquals(viewer("r"), link("r"));
        assertEquals(viewer("d.pdf"), link("d.pdf"));
        // Registers an app that views PDFs over http. The console message then leads the fragment
        // to hand the PDF URL to it with the PDF type.
        ComponentName reader = new ComponentName("r", "r.R");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("http");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(reader);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(reader, f);
        sw.getWebChromeClient().onConsoleMessage(new ConsoleMessage("m", "s", 1, ConsoleMessage.MessageLevel.LOG));
        Intent v = next();
        assertEquals("application/pdf " + base + "d.pdf", v.getType() + " " + v.getDataString());
        // While d.pdf exists, Open in shares it as a file provider content URI with the PDF type.
        // Once it is deleted, Open in falls back to opening the viewer URL.
        openIn();
        Intent i = next();
        assertEquals("application/pdf", i.getType());
        assertEquals("content://com.melnofen.community.wcs.fileprovider/files/d.pdf", i.getDataString());
        Files.delete(pdf);
        openIn();
        opened(Intent.ACTION_VIEW, viewer("d.pdf"));
        write("d.pdf", "%PDF");
        // With activity checks on, starting an intent that nothing resolves fails, and the
        // fragment shows the no-app dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        openIn();
        assertEquals(act.getString(R.string.no_app_found_for_url), shadowOf(dialog()).getMessage());
    }

    @Test
    public void telMailtoAndIntentLinks() {
        // tel links return true and start a dial intent, and the page is reloaded once. mailto
        // links start SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:1"));
        opened(Intent.ACTION_DIAL, "tel:1");
        assertEquals(1, sw.getReloadInvocations());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b"));
        opened(Intent.ACTION_SENDTO, "mailto:a@b");
        // An intent link with a browser fallback loads that fallback in the web view, which then
        // becomes the URL Open in uses.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://x#Intent;S.browser_fallback_url=" + Uri.encode(base + "f") + ";end"));
        assertEquals(base + "f", sw.getLastLoadedUrl());
        openIn();
        opened(Intent.ACTION_VIEW, base + "f");
    }

    @Test
    public void authPromptThenStoredCredentialsAndSslDialog() {
        String[] got = {null};
        HttpAuthHandler h = new HttpAuthHandler() {
            public boolean useHttpAuthUsernamePassword() { return true; }

            public void proceed(String u, String p) { got[0] = u + ":" + p; }
        };
        // This WebView keeps credentials in a field, so the second request can find what the
        // dialog saved.
        WebView v = new WebView(act) {
            String[] saved;

            public void setHttpAuthUsernamePassword(String h, String r, String u, String p) { saved = new String[]{u, p}; }

            public String[] getHttpAuthUsernamePassword(String h, String r) { return saved; }
        };
        client.onReceivedHttpAuthRequest(v, h, "host", "realm");
        AlertDialog d = dialog();
        assertEquals(act.getString(R.string.website_requires_login, "host"), ((TextView) d.findViewById(R.id.login_message)).getText().toString());
        ((EditText) d.findViewById(R.id.login_username)).setText("u");
        ((EditText) d.findViewById(R.id.login_password)).setText("p");
        // The positive button saves the typed credentials and passes them to proceed.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("u:p", got[0]);
        got[0] = null;
        // The repeated request proceeds with the saved pair without opening a new dialog, so the
        // latest dialog is still the first one.
        client.onReceivedHttpAuthRequest(v, h, "host", "realm");
        assertEquals("u:p", got[0]);
        assertSame(d, dialog());

        // The SSL error cancels the load at once and shows a dialog. Its negative button opens the
        // current page externally.
        client.onReceivedSslError(web, new SslErrorHandler() {
            public void cancel() { got[0] = "cancel"; }
        }, null);
        assertEquals("cancel", got[0]);
        assertEquals(act.getString(R.string.ssl_error_message), shadowOf(dialog()).getMessage());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        opened(Intent.ACTION_VIEW, base + "a.html");
    }

    @Test
    public void popupAndFileChooserReachTheirCallbacks() {
        WebChromeClient chrome = sw.getWebChromeClient();
        WebView.WebViewTransport t = web.new WebViewTransport();
        boolean[] sent = {false};
        // onCreateWindow must claim the popup. After two seconds of looper time, the transport
        // message has been sent and a dialog is showing.
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper(), m -> sent[0] = true), 0, t)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(sent[0] && dialog().isShowing());
        WebView pop = t.getWebView();
        // A PDF link in the popup closes the dialog and starts PDFViewer with the link in its url
        // extra.
        assertTrue(shadowOf(pop).getWebViewClient().shouldOverrideUrlLoading(pop, proxy(WebResourceRequest.class, Uri.parse(base + "d.pdf"))));
        assertFalse(dialog().isShowing());
        Intent i = next();
        assertEquals(PDFViewer.class.getName(), i.getComponent().getClassName());
        assertEquals(base + "d.pdf", i.getStringExtra("url"));

        Uri[] picked = {Uri.parse("content://f/1")};
        // the file chooser result as the WebView provider parses it
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance",
                proxy(WebViewFactoryProvider.class, proxy(WebViewFactoryProvider.Statics.class, picked)));
        Object[] got = {null};
        assertTrue(chrome.onShowFileChooser(web, u -> got[0] = u, new WebChromeClient.FileChooserParams() {
            public int getMode() { return 0; }

            public String[] getAcceptTypes() { return null; }

            public boolean isCaptureEnabled() { return false; }

            public CharSequence getTitle() { return null; }

            public String getFilenameHint() { return null; }

            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        }));
        // Result code -1 is RESULT_OK, so the callback must receive the same array the provider
        // returned.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, -1, new Intent());
        assertSame(picked, got[0]);
        // Clears the swapped provider so later tests do not see it.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }
}
