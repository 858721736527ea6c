/*
 * Keeps the app's inapp message pages up to date on an IntentService worker thread. Each run
 * downloads a JSON page list from the url in the manifest meta-data, keeps the pages whose update
 * time is newer than the one recorded in private preferences, then downloads and unpacks each one
 * into files/inapp/<code>. Progress goes out through Eventer: START_UPDATE, then either
 * UPDATE_FAILED or START_DOWNLOAD_AND_DEPLOY, then per-page download and deploy events, and
 * finally FINISH_UPDATE with the success and fail lists.
 */
package g5e.pushwoosh.inapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import g5e.pushwoosh.inapp.AbsInAppDeployEvent.DeployEventType;
import g5e.pushwoosh.internal.utils.Log;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Fetches the list of inapp message pages from the server, then downloads each page that is new
 * or updated and deploys it into a folder of its own under the app's files.
 */
public class InAppRetrieverService extends IntentService {
    /**
     * Manifest meta-data with the url of the page list: a JSON array of pages, as InAppDTO reads one.
     */
    public static final String SERVER_URL = "g5e.pushwoosh.inapp.SERVER_URL";

    private static final String TAG = "Pushwoosh: InAppRetrieverService";

    public InAppRetrieverService() {
        super("InAppRetrieverService");
    }

    /**
     * Each call queues one more full run; IntentService handles queued intents one after another.
     */
    public static void startService(Context c) {
        c.startService(new Intent(c, InAppRetrieverService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Eventer.sendDeployEvent(this, new InAppUpdateEvent(DeployEventType.START_UPDATE, null, null, null));

        // The update time of each deployed page, by its code.
        SharedPreferences deployed = getSharedPreferences("inappDeployed", MODE_PRIVATE);
        ArrayList<InAppDTO> downloadList = new ArrayList<InAppDTO>();
        try {
            // If the meta-data or the url is missing, this line or new URL throws, and the catch
            // below turns that, like any network or JSON failure, into UPDATE_FAILED.
            String url = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(SERVER_URL);
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            copy(new URL(url).openStream(), list);

            // The whole list is buffered and decoded as UTF-8 before the JSON is parsed.
            JSONArray pages = new JSONArray(list.toString("UTF-8"));
            for (int i = 0; i < pages.length(); ++i) {
                InAppDTO page = new InAppDTO(pages.getJSONObject(i));
                // A page never deployed reads -1, so any update time from 0 up selects it; a page
                // recorded at 500 is fetched again only when the server lists 501 or more.
                if (deployed.getLong(page.getCode(), -1) < page.getUpdated()) {
                    downloadList.add(page);
                }
            }
        } catch (Exception e) {
            Log.error(TAG, "Can't get the page list: " + e);
            Eventer.sendDeployEvent(this, new InAppUpdateEvent(DeployEventType.UPDATE_FAILED, null, null, null));
            // When the list fails, nothing is downloaded and no FINISH_UPDATE follows.
            return;
        }

        Eventer.sendDeployEvent(this, new InAppUpdateEvent(DeployEventType.START_DOWNLOAD_AND_DEPLOY, downloadList, null, null));

        ArrayList<InAppDTO> success = new ArrayList<InAppDTO>();
        ArrayList<InAppDTO> failList = new ArrayList<InAppDTO>();
        for (InAppDTO page : downloadList) {
            try {
                deploy(page);
                // The time is stored only after deploy returns, so a failed page keeps its old
                // time and is tried again on the next run, while pages that already succeeded stay
                // recorded.
                deployed.edit().putLong(page.getCode(), page.getUpdated()).apply();
                success.add(page);
            } catch (IOException e) {
                // An IOException fails only this page; the loop goes on with the rest.
                Log.error(TAG, "Can't deploy " + page.getCode() + ": " + e);
                failList.add(page);
            }
        }

        Eventer.sendDeployEvent(this, new InAppUpdateEvent(DeployEventType.FINISH_UPDATE, downloadList, success, failList));
    }

    /**
     * Downloads the page's zip (index.html and its contents) and unpacks it into its folder.
     */
    private void deploy(InAppDTO page) throws IOException {
        String code = page.getCode();

        Eventer.sendDeployEvent(this, new InAppDeployEvent(DeployEventType.DOWNLOADING, code));
        // The zip is downloaded whole into the cache, named by the page code, before any of it is
        // unpacked.
        File zip = new File(getCacheDir(), code + ".zip");
        copy(new URL(page.getUrl()).openStream(), new FileOutputStream(zip));
        Eventer.sendDeployEvent(this, new InAppDeployEvent(DeployEventType.FINISH_DOWNLOAD, code));

        Eventer.sendDeployEvent(this, new InAppDeployEvent(DeployEventType.DEPLOYING, code));
        // Entries overwrite files already in the folder; files that the new zip lacks are left in
        // place.
        File folder = new File(getFilesDir(), "inapp/" + code);
        try (ZipFile file = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are made here, since a zip need not list its directory
                    // entries before the files inside them.
                    target.getParentFile().mkdirs();
                    copy(file.getInputStream(entry), new FileOutputStream(target));
                }
            }
        } finally {
            // The downloaded zip is deleted whether unpacking worked or not.
            zip.delete();
        }
        // The folder is recorded only after a full unpack, on the same object that the success
        // list then holds.
        page.setFolder(folder.getPath());
        Eventer.sendDeployEvent(this, new InAppDeployEvent(DeployEventType.FINISH_DEPLOY, code));
    }

    /**
     * Closes both streams when done, even on failure, so callers pass in freshly opened streams
     * and don't close them themselves.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
