/*
 * Handles download requests on the IntentService worker thread, one at a time. Every broadcast is
 * built by result, which copies all extras of the request, so receivers can match reports to
 * requests by FROM_URI or any extra they sent. A download streams into the part file, reporting
 * progress at most once per interval, and is renamed to TO_PATH only when complete; cancellation
 * through onDestroy and every failure delete the part file.
 */
package com.braviren.shuraimAlbaqara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED as FileDownloader local broadcasts that carry the
 * request's extras. The bytes go to TO_PATH + ".part" first, so a failed download leaves no file.
 */
public class FileDownloader extends IntentService {
    /**
     * Minimum gap between PROGRESS broadcasts, so a long download sends about two per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Set by onDestroy on the main thread and polled by the read loop, so destroying the service
     * stops a download between chunks.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String fromUri = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.shuraimAlbaqara.extra.TO_PATH");
        if (fromUri == null || toPath == null) {
            send(result(intent, "ERROR").putExtra("com.example.shuraimAlbaqara.extra.ERROR_MESSAGE", "No source or target"));
            return;
        }
        // Sent before connecting, so receivers learn that the request has started even if the
        // connection then fails.
        send(result(intent, "DOWNLOADING"));
        File part = new File(toPath + ".part");
        String error;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.shuraimAlbaqara.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; a network failure throws IOException here and
            // ends as ERROR carrying the exception text.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Any code outside 2xx fails; for example, a 404 gives "HTTP 404 Not Found" when the
            // server sends that message.
            if (code < 200 || code >= 300) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (isUnacceptable(type, intent.getStringArrayListExtra("com.example.shuraimAlbaqara.extra.UNACCEPTABLE_MIME_TYPES"))) {
                error = "Unacceptable content type " + type;
            } else {
                // getContentLength returns -1 when the server sends no length, so TOTAL_BYTES may
                // be -1.
                long total = connection.getContentLength();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long received = 0;
                    long lastReport = 0;
                    int count;
                    while (!destroyed && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        received += count;
                        long now = System.currentTimeMillis();
                        // lastReport starts at 0, so the first chunk always sends PROGRESS; later
                        // chunks wait until 500 ms have passed since the last report.
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            send(result(intent, "PROGRESS")
                                    .putExtra("com.example.shuraimAlbaqara.extra.PROGRESS_BYTES", received)
                                    .putExtra("com.example.shuraimAlbaqara.extra.TOTAL_BYTES", total));
                        }
                    }
                }
                // The partial file from a cancelled download is removed and no rename happens.
                if (destroyed) {
                    part.delete();
                    send(result(intent, "CANCELLED"));
                    return;
                }
                // Only here does the finished file appear under TO_PATH.
                if (part.renameTo(new File(toPath))) {
                    send(result(intent, "DOWNLOADED"));
                    return;
                }
                error = "Unable to write " + toPath;
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            // Runs on every way out of the try, including the returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached after any failure; the delete also covers a part file that was never created.
        part.delete();
        send(result(intent, "ERROR").putExtra("com.example.shuraimAlbaqara.extra.ERROR_MESSAGE", error));
    }

    /**
     * Compares the media type without its parameters, e.g. "text/html; charset=utf-8" as
     * "text/html".
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null) { return false; }
        // Lower-cased with Locale.ROOT so the result does not depend on the device language.
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String type : unacceptable) {
            if (mediaType.equalsIgnoreCase(type)) { return true; }
        }
        return false;
    }

    private static Intent result(Intent request, String name) {
        Intent intent = new Intent("com.example.shuraimAlbaqara.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
