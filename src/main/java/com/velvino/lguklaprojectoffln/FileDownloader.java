/*
 * Runs download requests one at a time on the IntentService worker thread. Each URL is written
 * into a .part file, which is renamed to the target only once the whole body has been read. Cancel
 * times are recorded in a static map as each intent arrives. The worker checks that map before
 * connecting and after every read, so a cancel stops a running download as well as a queued one.
 */
package com.velvino.lguklaprojectoffln;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH + ".part") and broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the
 * request's extras. The CANCEL action stops the download of FROM_URI that was requested before
 * its TIMESTAMP, whether it is running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.velvino.lguklaprojectoffln.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.velvino.lguklaprojectoffln.extra.";

    /** Time of the latest cancel request by uri. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are noted here, as they arrive, because the queue runs one download at a time.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // The map is a ConcurrentHashMap because this main-thread code writes it while the
            // worker thread reads it. A later cancel for the same uri replaces the earlier time,
            // and a missing TIMESTAMP is stored as 0.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel stamped 5000 stops requests stamped 4000 or 5000 but not a newer request
        // stamped 6000, so asking again after a cancel still downloads.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void broadcast(String result, Intent request, Intent extras) {
        Intent broadcast = new Intent("com.velvino.lguklaprojectoffln.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first so a receiver can tell which request this is.
        // Result extras are added afterwards and override any key with the same name.
        broadcast.putExtras(request);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel was already recorded on arrival, so there is nothing left to do when it
            // reaches the queue.
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(toPath);
        File part = new File(toPath + ".part");

        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Statuses of 400 or above take the same ERROR path as a network failure.
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)) {
                for (String refused : unacceptable) {
                    // The server's type is lower-cased and matched by prefix, so a refused entry
                    // of text/html also refuses text/html; charset=utf-8.
                    if (type.toLowerCase().startsWith(refused)) {
                        throw new IOException("Refused content type " + type + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown; then done never equals total,
            // and progress is reported only every 65536 bytes.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(fromUri, timestamp)) {
                        // The stream is closed before its file is deleted; try-with-resources
                        // closes it again on return.
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With a total of 100000 bytes and full 16384-byte reads, reports go out at
                    // 65536 and 100000.
                    if ((done - reported >= 65536) || (done == total)) {
                        reported = done;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast("PROGRESS", intent, progress);
                    }
                }
            }
            // Any older target is removed, then the finished .part takes its name, so the target
            // only ever holds a complete file.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // The partial file is removed so the next request starts from an empty .part.
            part.delete();
            Intent error = new Intent();
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            broadcast("ERROR", intent, error);
        }
    }
}
