package com.zalsaria.cartable;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;

/**
 * Registered by MainActivity through the Capacitor bridge, which then calls load().
 */
@NativePlugin()
public class Downloader extends Plugin {

    /**
     * Checks the read and write permissions on the device storage
     *
     * @return false if any permission is not granted
     */
    private boolean checkPermission() {
		// Before API 23 storage permissions are granted at install time, so no runtime check
		// exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
		// Récupère l'Activity fournie par Capacitor (bridge.getActivity)
		// et utilise la méthode checkSelfPermission disponible dans l'API 23 et au delà
		Activity activity = bridge.getActivity();
		// Non-short-circuit & evaluates both checks; the result is true only when both permissions
		// are granted.
		return (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
    		PackageManager.PERMISSION_GRANTED)
    		& (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
			PackageManager.PERMISSION_GRANTED);
	}

    /**
     * Request the read and write permissions on the device storage
     *
     */
    public void requestPermissions() {

        // Checks if permissions are available
        if (checkPermission()) {
            // Nothing to ask when already granted. Otherwise the system dialog answers
            // asynchronously, so each download checks again before starting.
            return;
        }
        // Request permissions
        bridge.getActivity().requestPermissions(
            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
	}

    /**
     * Call requestPermissions, then add a download listener on the web view to
     * handle file downloads
     */
    @Override
    public void load() {

		// Get the WebView from the bridge
        final WebView webView = this.bridge.getWebView();

        // Request all permission for file access
        requestPermissions();

        //Adding DownloadListener
		webView.setDownloadListener(new DownloadListener() {
            // Called by the WebView when a navigation resolves to a file download instead of a
            // page.
            @Override
            public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimeType,
                        long contentLength) {

                Logger.debug("onDownloadStart: URL: " + url);

                Context context = bridge.getContext();

				// Return if path is not valid
                if (url == null) {
                    // Uri.parse cannot take a null string, so null is rejected before parsing.
                    Toast.makeText(context, "URL de téléchargement non valide", Toast.LENGTH_LONG).show();
                    return;
                }

                // Declared outside the try so the parsed value stays in scope afterwards.
                Uri uri = null;

                // Parse URL to URI format
                try {
                    uri = Uri.parse(url);
                }
                catch (IllegalArgumentException e) {
                    Toast.makeText(context, "URL de téléchargement non valide '" + url + "'", Toast.LENGTH_LONG).show();
                    return;
                }

                // Checks if permission is available
                if (!checkPermission()) {
                    // Checked per download because the user may have refused or revoked the
                    // permission after load().
                    Toast.makeText(context, "Permission sur le stockage manquante, veuillez vérifier vos paramètres", Toast.LENGTH_LONG).show();
                    return;
                }

                // Creating download structure
                DownloadManager.Request request;
                try {
                    request = new DownloadManager.Request(uri);
                }
                // Only http and https links can be handed to DownloadManager
                catch (IllegalArgumentException e) {
                    Toast.makeText(context, "URL de téléchargement non valide '" + url + "'", Toast.LENGTH_LONG).show();
                    return;
                }

                // Forward the type, cookies and user agent of the web view
                request.setMimeType(mimeType);
                // DownloadManager fetches the file itself, outside the WebView, so the session
                // cookies and user agent must be copied for authenticated downloads to succeed.
                request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);

                // Appearance
                request.setDescription("Téléchargement du fichier ...");
                // The same guessed name, built from the URL, Content-Disposition and MIME type, is
                // used as the title and the saved file name.
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));

                // Media scanning only before Android 10
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Deprecated from API 29, where files in public directories are scanned
                    // without being asked.
                    request.allowScanningByMediaScanner();
                }

                // Notification
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                // Save file in the public Downloads dir
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType));

                // Downloading operation and error handling
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

				// Checks if DownloadManager is supported on the device
                if (dm == null) {
                    // getSystemService may return null when the service is unavailable.
                    Toast.makeText(context, "Gestionnaire de téléchargement introuvable", Toast.LENGTH_LONG).show();
                    return;
                }

				// Try to download
                try {
                    // Only queues the download; the system service runs it after this listener
                    // returns.
                    dm.enqueue(request);
                }

				// Rejected by the DownloadManager
                catch (IllegalArgumentException e) {
                    Toast.makeText(context, "Impossible de télécharger: '" + url + "' (" + mimeType + ")", Toast.LENGTH_LONG).show();
                    return;
                }

				// Confirm some work is in progress
				Toast.makeText(context, "Téléchargement du fichier", Toast.LENGTH_LONG).show();
            }
        });
    }

}
