/*
 * Runs the in-app update pipeline against a temporary folder: a JSON page list and zipped pages
 * are written there, the list's file URI goes into the app metadata, and the retriever service is
 * started as InAppFacade.checkForUpdates asks. A local-broadcast receiver records each update and
 * page event as a short string, reading private fields by reflection, and each test compares the
 * whole ordered sequence. The WebActivity tests build the activity from intent extras and call its
 * WebViewClient directly to check display, navigation, closing and outside links.
 */
package g5e.pushwoosh.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** In-app messages: the update service, through local files as its server, and the page activity. */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    private Application app;
    private File server;
    /**
     * One string per broadcast, in arrival order. Page events read "EVENT code url"; update events
     * read their type, plus the page code for deploy events.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Every update event object in arrival order, kept so its page lists can be read afterwards.
     * Page events are not added.
     */
    private final List<Object> updates = new ArrayList<Object>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both kinds of broadcast carry their event under "extraEvent", and the event's class
            // decides how it is recorded.
            Object event = intent.getSerializableExtra("extraEvent");
            if (event instanceof InAppEvent) {
                events.add(field(event, "mEvent") + " " + field(event, "mCode") + " " + field(event, "mUrl"));
            } else {
                events.add(field(event, "mEventType") + (event instanceof InAppDeployEvent ? " " + field(event, "mCode") : ""));
                updates.add(event);
            }
        }
    };

    private static Object field(Object object, String name) {
        // Searched from the runtime class upward, so fields declared on a superclass are found
        // too.
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Joins the codes of the InAppDTO list held in the named field with spaces, for example "fresh
     * broken".
     */
    private static String codes(Object update, String list) {
        StringBuilder codes = new StringBuilder();
        for (Object page : (List<?>) field(update, list)) {
            codes.append(((InAppDTO) page).getCode()).append(' ');
        }
        return codes.toString().trim();
    }

    @Before
    public void listen() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = Files.createTempDirectory("inapp").toFile();
        // The one receiver hears both the update action and the page action.
        IntentFilter filter = new IntentFilter("actionInAppDeploy");
        filter.addAction("actionsInAppShow");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Unregistered so that the receiver does not stay registered after this test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Writes code.zip into the folder and returns its JSON list entry. With zip false the file
     * holds plain text, so its download succeeds but its deploy fails.
     */
    private String page(String code, boolean zip) throws IOException {
        File file = new File(server, code + ".zip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!zip) {
                out.write("not a zip".getBytes(StandardCharsets.UTF_8));
            } else {
                try (ZipOutputStream pages = new ZipOutputStream(out)) {
                    pages.putNextEntry(new ZipEntry("index.html"));
                    pages.write(("<h1>" + code + "</h1>").getBytes(StandardCharsets.UTF_8));
                    pages.putNextEntry(new ZipEntry("img/logo.png"));
                    pages.write(new byte[] {1, 2, 3});
                }
            }
        }
        // A file: URL, so the service downloads from the temporary folder. The layout "dialog" is
        // later checked to come back as InAppLayout.DIALOG.
        return "{\"code\":\"" + code + "\",\"url\":\"" + file.toURI() + "\",\"updated\":5,\"layout\":\"dialog\"}";
    }

    /** Points the in-app server setting at url, then updates as InAppFacade.checkForUpdates does. */
    private void checkForUpdates(String url) throws InterruptedException {
        // The retriever reads its server URL from application metadata, so the test edits the
        // package info in place.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(InAppRetrieverService.SERVER_URL, url);
        events.clear();
        updates.clear();

        InAppFacade.checkForUpdates(app);
        // checkForUpdates only queues the service start. Robolectric does not run started
        // services, so the test builds the service and delivers the command itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InAppRetrieverService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(InAppRetrieverService.class, started).create().startCommand(0, 1);

        // Polls for up to ten seconds of real time, idling the main looper on each pass so that
        // posted broadcasts reach the receiver. It returns once the last event is FINISH_UPDATE or
        // UPDATE_FAILED, and fails otherwise.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String last = events.isEmpty() ? "" : events.get(events.size() - 1);
            if (last.equals("FINISH_UPDATE") || last.equals("UPDATE_FAILED")) {
                return;
            }
            assertTrue("update did not finish: " + events, System.currentTimeMillis() < end);
        }
    }

    /**
     * Arrays.toString gives "[a, b]". Since each entry is a JSON object, that is a valid JSON
     * array.
     */
    private String list(String... pages) throws IOException {
        File list = new File(server, "pages" + pages.length + ".json");
        Files.write(list.toPath(), Arrays.toString(pages).getBytes(StandardCharsets.UTF_8));
        return list.toURI().toString();
    }

    @Test
    public void checkForUpdatesDeploysNewPagesAndListsTheFailedOnes() throws Exception {
        String deployed = page("deployed", true);
        checkForUpdates(list(deployed));
        assertEquals("[START_UPDATE, START_DOWNLOAD_AND_DEPLOY, DOWNLOADING deployed, FINISH_DOWNLOAD deployed, "
                + "DEPLOYING deployed, FINISH_DEPLOY deployed, FINISH_UPDATE]", events.toString());

        // "deployed" is already in place from the first run with the same updated value of 5, so
        // only "fresh" and "broken" are downloaded.
        checkForUpdates(list(deployed, page("fresh", true), page("broken", false)));
        assertEquals("[START_UPDATE, START_DOWNLOAD_AND_DEPLOY, DOWNLOADING fresh, FINISH_DOWNLOAD fresh, DEPLOYING fresh, "
                + "FINISH_DEPLOY fresh, DOWNLOADING broken, FINISH_DOWNLOAD broken, DEPLOYING broken, FINISH_UPDATE]", events.toString());
        // Only update events go into updates, so index 0 is START_UPDATE and index 1 is
        // START_DOWNLOAD_AND_DEPLOY.
        assertEquals("fresh broken", codes(updates.get(1), "mDownloadList"));
        Object finish = updates.get(updates.size() - 1);
        assertEquals("fresh broken", codes(finish, "mDownloadList"));
        assertEquals("fresh", codes(finish, "mSuccess"));
        // "broken" is listed both among the downloads and the failures. It downloaded but did not
        // deploy, and the update still finishes.
        assertEquals("broken", codes(finish, "mFailList"));

        File folder = new File(((InAppDTO) ((List<?>) field(finish, "mSuccess")).get(0)).getFolder());
        // A deployed page is unpacked to files/inapp/<code>, keeping the zip's folders, as
        // img/logo.png shows.
        assertEquals(new File(app.getFilesDir(), "inapp/fresh"), folder);
        assertEquals("<h1>fresh</h1>", new String(Files.readAllBytes(new File(folder, "index.html").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(folder, "img/logo.png").exists());
        assertEquals(InAppLayout.DIALOG, ((InAppDTO) ((List<?>) field(finish, "mSuccess")).get(0)).getLayout());
    }

    @Test
    public void anUnreachableListFailsTheUpdate() throws Exception {
        // No file exists at this URI, so fetching the list fails and the update ends right after
        // it starts.
        checkForUpdates(new File(server, "none.json").toURI().toString());
        assertEquals("[START_UPDATE, UPDATE_FAILED]", events.toString());
    }

    private ActivityController<WebActivity> show(String code) {
        Intent intent = new Intent(app, WebActivity.class)
                .putExtra("extraShowMode", InAppLayout.of("bottom"))
                .putExtra("extraHtmlId", "file:///inapp/" + code + "/index.html")
                .putExtra("extraCode", code);
        return Robolectric.buildActivity(WebActivity.class, intent).setup();
    }

    /**
     * Follows WebActivity's view nesting: the WebView is the first child of the first child of the
     * content frame.
     */
    private static WebView webView(WebActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void webActivityShowsThePageAndReportsDisplayedAndClosed() {
        ActivityController<WebActivity> controller = show("a");
        WebView web = webView(controller.get());
        assertEquals("file:///inapp/a/index.html", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads this link itself, within the page, and the activity keeps
        // running.
        assertFalse(client.shouldOverrideUrlLoading(web, "file:///inapp/a/more.html"));
        assertFalse(controller.get().isFinishing());

        // A new intent reuses the same activity and WebView, which loads b and reports a second
        // DISPLAYED.
        controller.newIntent(new Intent(app, WebActivity.class).putExtra("extraShowMode", InAppLayout.TOP)
                .putExtra("extraHtmlId", "file:///inapp/b/index.html").putExtra("extraCode", "b"));
        assertEquals("file:///inapp/b/index.html", shadowOf(web).getLastLoadedUrl());

        controller.get().onBackPressed();
        // Idled so that the pending broadcasts reach the receiver before events is compared.
        shadowOf(Looper.getMainLooper()).idle();
        // Back closes the page shown last, so CLOSED carries b and not a.
        assertEquals(Arrays.asList("DISPLAYED a file:///inapp/a/index.html", "DISPLAYED b file:///inapp/b/index.html",
                "CLOSED b file:///inapp/b/index.html"), events);
    }

    @Test
    public void webActivityClosesOnPushwooshCloseAndOnOutsideLinks() {
        WebActivity first = show("a").get();
        assertTrue(shadowOf(webView(first)).getWebViewClient().shouldOverrideUrlLoading(webView(first), "pushwoosh://close"));
        assertTrue(first.isFinishing());

        WebActivity second = show("c").get();
        // An https link leaves the page: it finishes, and an ACTION_VIEW intent opens the link.
        assertTrue(shadowOf(webView(second)).getWebViewClient().shouldOverrideUrlLoading(webView(second), "https://example.com/offer"));
        assertTrue(second.isFinishing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());

        shadowOf(Looper.getMainLooper()).idle();
        // LINK_OPENED carries the outside link in place of the page URL.
        assertEquals(Arrays.asList("DISPLAYED a file:///inapp/a/index.html", "DISPLAYED c file:///inapp/c/index.html",
                "LINK_OPENED c https://example.com/offer"), events);
    }
}
