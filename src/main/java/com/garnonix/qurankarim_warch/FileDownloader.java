/*
 * Start intents are handled one after another on the IntentService worker thread. An intent
 * without an action is a download. It streams FROM_URI into TO_PATH after checking the HTTP code
 * and the content type against UNACCEPTABLE_MIME_TYPES, and every broadcast it sends carries
 * FROM_URI. The cancelled set is shared between two threads. The main thread adds URIs in
 * onStartCommand. The worker checks the set before connecting, between buffer reads and after the
 * copy, so the set has to be a concurrent one.
 */
package com.garnonix.qurankarim_warch;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. ACTION_CANCEL is taken in onStartCommand, so it reaches a
 * download that is running or still queued.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.garnonix.qurankarim_warch.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.garnonix.qurankarim_warch.FileDownloader.broadcast.";
    private static final String EXTRA = "com.garnonix.qurankarim_warch.extra.";

    /**
     * A download that sees its URI's mark removes it. A mark for a URI with no pending download
     * stays and cancels the next request for that URI.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // A cancel intent is still queued and reaches onHandleIntent, which drops it because it
        // has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A cancel that arrived while this request waited in the queue stops it before any
        // connection is made.
        if (cancelled.remove(fromUri)) {
            broadcast(new Intent(BROADCAST + "CANCELLED"), fromUri);
            return;
        }
        Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        broadcast(downloading, fromUri);
        File file = new File(toPath);
        Intent result = new Intent(BROADCAST + "DOWNLOADED");
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection instanceof HttpURLConnection) {
                // getResponseCode connects. A code outside 200 to 299, such as 404, becomes an
                // IOException whose message carries the code into the ERROR broadcast.
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased: "text/html; charset=utf-8" becomes
            // "text/html". List entries match only if they are lowercase and have no parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // The mark is checked after each read, so the chunk just read is dropped and the
                // loop leaves with the file partly written.
                while ((n = in.read(buffer)) != -1 && !cancelled.contains(fromUri)) {
                    out.write(buffer, 0, n);
                }
            }
            // remove both tests the mark and clears it. The partial file is deleted, and the
            // result becomes CANCELLED without TO_PATH.
            if (cancelled.remove(fromUri)) {
                file.delete();
                result.setAction(BROADCAST + "CANCELLED");
            } else {
                result.putExtra(EXTRA + "TO_PATH", toPath);
                result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            }
        } catch (IOException e) {
            // Any IOException, including the code and type checks above, deletes whatever part of
            // the file was written.
            file.delete();
            result.setAction(BROADCAST + "ERROR");
            // String.valueOf turns a null message into "null", so the extra is always a string.
            result.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        broadcast(result, fromUri);
    }

    private void broadcast(Intent intent, String fromUri) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        sendBroadcast(intent);
    }
}
