/*
 * Drives BrowserDetectActivityV2 under Robolectric. Fixed pages and files are served from a local
 * HttpServer on a free port, and the activity is opened with a url extra. Because the shadow
 * WebView loads nothing, the activity's WebViewClient, download listener and JavaScript callback
 * are then called by hand. Most checks read the activity's private urls list through reflection to
 * see which links it collected. setUp empties the database and starts the server before each test,
 * and tearDown stops it. Work the activity does in the background is awaited with
 * TestSupport.waitFor.
 */
package com.pe.downloader;

import static com.pe.downloader.TestSupport.inBackground;
import static com.pe.downloader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pe.downloader.db.DownloadEntry;
import com.pe.downloader.tool.LazyLoaderServiceV2;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The browser's jobs, with a page server on 127.0.0.1 and the activity's own WebView callbacks
 * called as a page would.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserDetectActivityV2Test {
    private HttpServer server;
    private String base;
    private BrowserDetectActivityV2 activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        // Port 0 lets the system pick a free port; base then carries the real port, so every
        // served link points back to this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The page links one file, one image and one plain page, so fetching it shows which kinds
        // of link are kept.
        serve("/page.html", "text/html", ("<a href=\"" + base + "/files/movie.mp4\">movie</a><img src=\"" + base
                + "/img/logo.png\"><a href=\"" + base + "/about\">about</a>").getBytes());
        // 2048 zero bytes, which the size label shows as 2 KB.
        serve("/files/movie.mp4", "video/mp4", new byte[2048]);
        // Served with a video content type but with no file ending in its path.
        serve("/stream", "video/mp4", new byte[16]);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Each path answers 200 with its fixed body and content type for any method. The exact length
     * is sent so the client reads a sized body.
     */
    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * setup() takes the activity through create, start and resume, so its first page load has
     * already been requested when this returns.
     */
    private BrowserDetectActivityV2 open(String url) {
        activity = Robolectric.buildActivity(BrowserDetectActivityV2.class, new Intent().putExtra("url", url)).setup().get();
        webView = activity.findViewById(R.id.webView);
        return activity;
    }

    /**
     * The client the activity installed on its WebView; tests call its callbacks directly to play
     * the part of page events.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Returns the activity's own list object, so a test can add entries to it.
     */
    private List<String> links() throws Exception {
        return field(activity, "urls");
    }

    private String addressBar() {
        return ((EditText) activity.findViewById(R.id.txtURLSearch)).getText().toString();
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.tvURL)).getText().toString();
    }

    private int downloadButton() {
        return activity.findViewById(R.id.btnAddDownload).getVisibility();
    }

    /**
     * An empty url opens the home address, a full URL opens as given, and other text becomes a
     * search with its space left raw.
     */
    @Test
    public void opensHomeLinkOrSearchAndGoesToTypedText() {
        open("");
        assertEquals("https://www.google.com", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://www.google.com", addressBar());
        open(base + "/page.html");
        assertEquals(base + "/page.html", shadowOf(webView).getLastLoadedUrl());
        open("cat videos");
        assertEquals("https://www.google.com/#q=cat videos", shadowOf(webView).getLastLoadedUrl());

        EditText address = activity.findViewById(R.id.txtURLSearch);
        address.setText(base + "/x");
        // The clear button appears as soon as the address bar holds text.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnClear).getVisibility());
        activity.findViewById(R.id.btnGo).performClick();
        assertEquals(base + "/x", shadowOf(webView).getLastLoadedUrl());
        // Loading a typed address shows a progress dialog that onPageFinished dismisses.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client().onPageStarted(webView, base + "/x", null);
        client().onPageFinished(webView, base + "/x");
        assertFalse(loading.isShowing());
        address.setText("cat video");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        // A search typed into the bar uses a different address form than one passed as the url
        // extra: http, with the space encoded as a plus.
        assertEquals("http://www.google.com/#q=cat+video", shadowOf(webView).getLastLoadedUrl());
        activity.findViewById(R.id.btnClear).performClick();
        assertEquals("", addressBar());
        assertEquals(View.GONE, activity.findViewById(R.id.btnClear).getVisibility());
    }

    @Test
    public void pageCallbacksAndFetcherCollectDownloadableLinks() throws Exception {
        open("");
        // onPageStarted with a file link both records the link and shows the download button.
        client().onPageStarted(webView, base + "/a.mp4", null);
        assertEquals(View.VISIBLE, downloadButton());
        client().shouldOverrideUrlLoading(webView, base + "/b.zip");
        // A link on the analytics host is skipped even though it ends in .zip.
        client().shouldOverrideUrlLoading(webView, "http://www.google-analytics.com/c.zip");
        client().onPageFinished(webView, base + "/d.pdf");
        client().shouldInterceptRequest(webView, request(base + "/e.apk"));
        client().shouldInterceptRequest(webView, request(base + "/stream"));
        // /stream is not in the list yet at this point; it is added later in the background, which
        // the wait after onLoadResource checks.
        assertEquals(List.of(base + "/a.mp4", base + "/b.zip", base + "/d.pdf", base + "/e.apk"), links());

        // onLoadResource on an HTML page fetches it in the background and collects the linked
        // video, but not the image or the plain page.
        client().onLoadResource(webView, base + "/page.html");
        waitFor(() -> {
            try {
                return links().contains(base + "/files/movie.mp4") && links().contains(base + "/stream");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertFalse(links().contains(base + "/img/logo.png"));
        assertFalse(links().contains(base + "/about"));
    }

    /**
     * A minimal GET sub-resource request with no headers, which is enough for
     * shouldInterceptRequest to read its URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void downloadListShowsLinksWithSizeAndHandsChoiceToHome() throws Exception {
        open("");
        // With no links collected, the button shows a toast and a list dialog, which is then
        // closed.
        activity.findViewById(R.id.btnAddDownload).performClick();
        waitFor(() -> activity.getString(R.string.no_link_to_download).equals(ShadowToast.getTextOfLatestToast()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();

        client().onPageStarted(webView, base + "/files/movie.mp4", null);
        // The started page's link is added a second time, along with a blob: address; the dialog
        // below still shows one row, so neither gets a row of its own.
        links().add(base + "/files/movie.mp4");
        links().add("blob:local");
        activity.findViewById(R.id.btnAddDownload).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.lvFile);
        // The label is the file name plus the size from a background request: 2048 bytes shows as
        // 2 KB.
        waitFor(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0).findViewById(R.id.tvURL))
                .getText().toString().equals("movie.mp4\nFileSize: 2 KB"));
        // A row view reused for another position must not take a late size meant for its first
        // position.
        com.pe.downloader.adapter.LinkAdapter links = new com.pe.downloader.adapter.LinkAdapter(activity,
                new Object[]{base + "/files/movie.mp4", base + "/missing.zip"});
        View recycled = links.getView(0, null, list), fresh = links.getView(0, null, list);
        // recycled is rebound to /missing.zip before the movie.mp4 size arrives for it, while
        // fresh keeps position 0.
        links.getView(1, recycled, list);
        waitFor(() -> label(fresh).equals("movie.mp4\nFileSize: 2 KB"));
        // The pause and the main-looper idle let any late size result for the old position run
        // before the label is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("missing.zip\nFileSize: Calculating...", label(recycled));
        // Choosing a row opens the home screen with the link as its data, and the browser
        // finishes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Uri.parse(base + "/files/movie.mp4"), home.getData());
        assertTrue(activity.isFinishing());

        open("");
        client().onPageStarted(webView, base + "/files/movie.mp4", null);
        activity.findViewById(R.id.btnAddDownload).performClick();
        // Closing the dialog without a choice clears the collected links and hides the button
        // again.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        assertTrue(links().isEmpty());
        assertEquals(View.GONE, downloadButton());
    }

    @Test
    public void pageStartedDownloadIsStoredWithHeadersThenScreenCloses() throws Exception {
        open("");
        String url = base + "/files/movie.mp4";
        // The cookie set for the file URL must be sent on the download request, together with the
        // listener's user agent.
        CookieManager.getInstance().setCookie(url, "sid=42");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "TestAgent/1", "", "video/mp4", 2048);
        // The row is stored and the download queued in the background, and the screen finishes
        // afterwards.
        waitFor(activity::isFinishing);
        DownloadEntry entry = inBackground(() -> DownloaderApplication.getInstance().getDb().downloadDao().getAll()).get(0);
        // The stored name is the root folder, a run of digits, an underscore and the file name
        // from the URL.
        assertTrue(entry.file_name, entry.file_name.matches(java.util.regex.Pattern.quote(Utils.getRootFolder()) + "/\\d+_movie\\.mp4"));
        DownloadManager dm = DownloaderApplication.getInstance().getDownloadManager();
        // The enqueued request is looked up by the download id saved on the row.
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(entry.download_id));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        assertTrue(headers.toString(), headers.contains(Pair.create("Cookie", "sid=42")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent/1")));
        assertEquals("video/mp4", request.getMimeType());
    }

    @Test
    public void hiddenHostIsNotFollowedAndNoticeHidesOnTap() throws Exception {
        open("");
        // The host is read from the activity itself; navigating to a page on it is not followed,
        // so the last load stays the home address, and a notice appears that a tap hides.
        String hiddenHost = field(activity, "yoHost");
        client().shouldOverrideUrlLoading(webView, "http://www." + hiddenHost + ".test/watch?v=1");
        assertEquals("http://www.google.com", shadowOf(webView).getLastLoadedUrl());
        View notice = activity.findViewById(R.id.boxYoutube);
        assertEquals(View.VISIBLE, notice.getVisibility());
        notice.performClick();
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void videoSourceScriptResultAddsLink() throws Exception {
        open("");
        client().onPageFinished(webView, base + "/page.html");
        // The value returned from a script reaches the callback as a JSON string, quotes included;
        // the collected link has them removed.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + base + "/v/clip\"");
        assertTrue(links().contains(base + "/v/clip"));
        assertEquals(View.VISIBLE, downloadButton());
    }

    /**
     * Back steps through WebView history while there is any, and only leaves the screen once there
     * is none.
     */
    @Test
    public void backGoesBackInHistoryThenLeaves() {
        open("");
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void detectUrlEmbededAddsVideoLinksOnce() {
        open("");
        List<String> found = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger messages = new AtomicInteger();
        // The handler counts every message it gets; here each of the four calls below ends with
        // exactly one.
        Handler handler = new Handler(Looper.getMainLooper(), message -> messages.incrementAndGet() > 0);
        LazyLoaderServiceV2.detectURLEmbeded(base + "/files/movie.mp4", found, handler);
        waitFor(() -> messages.get() == 1);
        // A repeated link is not added twice and the HTML page is not added, but an address
        // containing videoplayback is added even though its host does not resolve.
        LazyLoaderServiceV2.detectURLEmbeded(base + "/files/movie.mp4", found, handler);
        LazyLoaderServiceV2.detectURLEmbeded(base + "/page.html", found, handler);
        LazyLoaderServiceV2.detectURLEmbeded("http://invalid.test/videoplayback?id=1", found, handler);
        waitFor(() -> messages.get() == 4);
        assertEquals(List.of(base + "/files/movie.mp4", "http://invalid.test/videoplayback?id=1"), new ArrayList<>(found));
    }
}
