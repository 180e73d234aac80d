/*
 * Builds the main activity under Robolectric and checks how the web view's download listener
 * reacts to a download. With storage permission granted, the listener queues a request in the
 * shadowed DownloadManager and shows a toast. The request carries a title, a description, the mime
 * type, cookie and user-agent headers, and a destination in the public downloads folder. Without
 * permission, with a null URL, or with a non-http link, only a toast appears and nothing is
 * queued. The helpers build the activity, then reach the listener through the bridge's WebView
 * shadow and the request queue through the download service shadow.
 */
package com.zalsaria.cartable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * assertArrayEquals compares order, so the activity must request the two permissions in
     * exactly this order.
     */
    private static final String[] STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Permissions are granted on the application before setup runs, so the activity's start-up
     * check already sees them; with false, nothing is granted.
     */
    private MainActivity start(boolean granted) {
        if (granted) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private DownloadListener listener(MainActivity activity) {
        // The listener is read from the WebView shadow, so it exists only after setup has created
        // the bridge.
        return shadowOf(activity.getBridge().getWebView()).getDownloadListener();
    }

    private ShadowDownloadManager downloads(MainActivity activity) {
        // Requests collect in queue order on this shadow, so index 0 is the first download queued.
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void asksForStoragePermissionAtStartOnlyWhenMissing() {
        PermissionsRequest request = shadowOf(start(false)).getLastRequestedPermission();
        // The permission request is expected under request code 1.
        assertEquals(1, request.requestCode);
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // A second activity is built with the permissions granted, and null here means it made no
        // request at all.
        assertNull(shadowOf(start(true)).getLastRequestedPermission());
    }

    @Test
    public void queuesWebViewDownloadWithDownloadManager() {
        MainActivity activity = start(true);
        String url = "https://example.org/files/report.pdf";
        // The cookie is stored for the exact download URL so that it comes back as the request's
        // cookie header.
        CookieManager.getInstance().setCookie(url, "session=42");

        // The file name report.pdf is taken from the content disposition and must reappear as the
        // title and the destination file name.
        listener(activity).onDownloadStart(url, "Agent/1.0", "attachment; filename=report.pdf", "application/pdf", 10);

        ShadowRequest request = shadowOf(downloads(activity).getRequest(0));
        assertEquals("report.pdf", request.getTitle().toString());
        assertEquals("Téléchargement du fichier ...", request.getDescription().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        // The list comparison is order-sensitive: the cookie header comes first, then User-Agent.
        assertEquals(Arrays.asList(Pair.create("cookie", "session=42"), Pair.create("User-Agent", "Agent/1.0")),
            request.getRequestHeaders());
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(new File(folder, "report.pdf").getPath(), request.getDestination().getPath());
        assertEquals("Téléchargement du fichier", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesDownloadWithoutPermissionOrUrl() {
        MainActivity activity = start(false);
        listener(activity).onDownloadStart("https://example.org/a.pdf", "Agent/1.0", null, "application/pdf", 10);
        assertEquals("Permission sur le stockage manquante, veuillez vérifier vos paramètres",
            ShadowToast.getTextOfLatestToast());

        // The same activity still lacks permission, so the final count of 0 covers both refused
        // calls.
        listener(activity).onDownloadStart(null, "Agent/1.0", null, "application/pdf", 10);
        assertEquals("URL de téléchargement non valide", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads(activity).getRequestCount());
    }

    @Test
    public void refusesDownloadOfLinkThatIsNotHttp() {
        MainActivity activity = start(true);
        // A blob link is refused even with permission, and the toast quotes the rejected URL.
        listener(activity).onDownloadStart("blob:http://localhost/42", "Agent/1.0", null, "text/plain", 10);
        assertEquals("URL de téléchargement non valide 'blob:http://localhost/42'", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads(activity).getRequestCount());
    }
}
