/*
 * Each intent that has no action and has a FROM_URI becomes a Download, keyed by that URI in the
 * downloads map and queued on the single worker thread, while a CANCEL intent looks up the same
 * key and flags the entry. On the worker a Download may send DOWNLOADING and PROGRESS broadcasts,
 * then sends exactly one result: DOWNLOADED, ERROR or CANCELLED. newBroadcast builds all of them,
 * so each one carries the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The main thread
 * and the worker share the map, and the service stops itself once the map is empty.
 */
package com.dranelix.LaguRadjaOffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time on a worker thread, and reports
 * through local broadcasts. The CANCEL action stops the download of its FROM_URI, queued or
 * running; a partial file is removed.
 */
public class FileDownloader extends Service {
    /**
     * Every extra key is this prefix plus a name, for example EXTRA + "FROM_URI", and requests and
     * broadcasts use the same keys.
     */
    private static final String EXTRA = "com.dranelix.LaguRadjaOffline.extra.";
    /**
     * A broadcast action is this prefix plus a result name such as "PROGRESS", so a receiver must
     * register for the full string.
     */
    private static final String BROADCAST = "com.dranelix.LaguRadjaOffline.FileDownloader.broadcast.";

    /**
     * Runs the downloads in the order they came.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Concurrent because onStartCommand adds and reads entries on the main thread while the worker
     * removes them.
     */
    private final ConcurrentHashMap<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * Volatile because onStartCommand writes it on the main thread and Download.run reads it on
     * the worker.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through started intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded for every intent, cancels included, so stopSelf(lastStartId) sees the newest
        // start.
        lastStartId = startId;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

        if ("com.dranelix.LaguRadjaOffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = fromUri != null ? downloads.get(fromUri) : null;
            if (download != null)
                download.cancel();
            else
                // Nothing runs for it, so the cancel is reported at once.
                broadcast(newBroadcast("CANCELLED", intent));
        } else if (intent.getAction() == null && fromUri != null) {
            // Any other intent, such as one with an unknown action or with no FROM_URI, is
            // ignored.
            Download download = new Download(intent);
            // A second request for a URI that is already queued or running is dropped.
            if (downloads.putIfAbsent(fromUri, download) == null)
                executor.execute(download);
        }

        // After the process is killed the service is not recreated, so downloads still queued are
        // lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued downloads still run after shutdown, but the flag makes download() return
        // CANCELLED at once.
        for (Download download : downloads.values())
            download.cancel();
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * For tests: waits until every download started so far has finished and broadcast its result.
     * Returns false on timeout.
     */
    boolean awaitDownloads(long timeoutMillis) throws InterruptedException {
        try {
            // The worker runs tasks in order, so this empty task finishes only after every earlier
            // Download has run, including its result broadcast.
            executor.submit(new Runnable() {
                public void run() {
                }
            }).get(timeoutMillis, TimeUnit.MILLISECONDS);
            return true;
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
            return false;
        }
    }

    private Intent newBroadcast(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing the request's keys lets a receiver match a result to its request;
        // AUDIO_CACHE_FILENAME only passes through.
        broadcast.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        broadcast.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private void broadcast(Intent broadcast) {
        // Only receivers in this process get these broadcasts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final String toPath;
        /**
         * Both fields are volatile because cancel() runs on the main thread and download() runs on
         * the worker.
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
            toPath = request.getStringExtra(EXTRA + "TO_PATH");
        }

        /**
         * The worker stops at its next read. Closing the connection also ends a read that waits on
         * the server; it runs on a thread of its own, because on some platforms disconnect waits
         * for that read.
         */
        void cancel() {
            // The flag is set before the connection is read, while download() stores the
            // connection before it reads the flag, so at least one side sees the other and the
            // connection gets closed.
            cancelled = true;
            final HttpURLConnection c = connection;
            if (c != null) {
                new Thread(new Runnable() {
                    public void run() {
                        c.disconnect();
                    }
                }).start();
            }
        }

        @Override
        public void run() {
            Intent result;
            try {
                result = download();
            } catch (IOException e) {
                // An IOException after a cancel comes from the closed connection or from the
                // "cancelled" throw, so it is reported as CANCELLED with no message.
                // String.valueOf turns a null message into "null".
                result = newBroadcast(cancelled ? "CANCELLED" : "ERROR", request);
                if (!cancelled)
                    result.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, String.valueOf(e.getMessage())));
            } finally {
                // Runs on success as well, which releases the connection.
                HttpURLConnection c = connection;
                if (c != null)
                    c.disconnect();
            }

            // The entry is removed before the broadcast, so a receiver that requests the same URI
            // again gets it queued instead of dropped.
            downloads.remove(fromUri);
            broadcast(result);
            if (downloads.isEmpty())
                stopSelf(lastStartId);
        }

        private Intent download() throws IOException {
            // A cancel that arrives while the download waits in the queue ends it here, before the
            // file is touched.
            if (cancelled)
                return newBroadcast("CANCELLED", request);

            File outFile = new File(toPath);
            // An existing file is kept unless OVERWRITE is set, and then DOWNLOADED follows with
            // no network use and no DOWNLOADING or PROGRESS broadcast.
            if (!outFile.exists() || request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                broadcast(newBroadcast("DOWNLOADING", request));
                HttpURLConnection c = (HttpURLConnection) new URL(fromUri).openConnection();
                connection = c;
                // A cancel that came before the connection was stored did not close it.
                if (cancelled)
                    throw new IOException("cancelled");

                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null)
                    c.setRequestProperty("Accept", accept);

                // The request is sent here, not at openConnection.
                int code = c.getResponseCode();
                // Integer division keeps only the class of the code, so 200 and 206 pass while 304
                // or 404 become ERROR.
                if (code / 100 != 2)
                    return error(getString(R.string.download_http_error, code));

                String contentType = c.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (contentType != null && unacceptable != null) {
                    // "audio/mpeg; charset=x" becomes "audio/mpeg", which is then compared
                    // ignoring case.
                    String mimeType = contentType.split(";")[0].trim();
                    for (String type : unacceptable) {
                        if (type.equalsIgnoreCase(mimeType))
                            return error(getString(R.string.download_unacceptable_type, mimeType));
                    }
                }

                // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
                long total = c.getContentLength();
                long done = 0;
                long lastProgressTime = 0;
                boolean complete = false;
                InputStream in = c.getInputStream();
                // With OVERWRITE this truncates the old file.
                OutputStream out = new FileOutputStream(outFile);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The loop ends on a cancel or at end of stream, where read returns -1.
                    while (!cancelled && (count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        done += count;

                        // At most two progress reports a second.
                        long now = System.currentTimeMillis();
                        // Because lastProgressTime starts at 0, the first chunk is reported at
                        // once.
                        if (now - lastProgressTime >= 500) {
                            lastProgressTime = now;
                            broadcastProgress(done, total);
                        }
                    }
                    // Stays false if the loop stopped for a cancel or if a read or write threw, so
                    // the finally block deletes the file.
                    complete = !cancelled;
                } finally {
                    out.close();
                    in.close();
                    // A partial file is removed.
                    if (!complete)
                        outFile.delete();
                }

                if (!complete)
                    throw new IOException("cancelled");
                // This final report gives receivers done equal to the bytes read, even when the
                // last chunk came within 500 ms of the previous report.
                broadcastProgress(done, total);
            }

            Intent downloaded = newBroadcast("DOWNLOADED", request);
            // AUTOPLAY and AUTOPLAY_INTENT are handed on to the receiver; the PendingIntent may be
            // null.
            downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            return downloaded;
        }

        private void broadcastProgress(long done, long total) {
            Intent progress = newBroadcast("PROGRESS", request);
            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
            broadcast(progress);
        }

        private Intent error(String message) {
            Intent error = newBroadcast("ERROR", request);
            error.putExtra(EXTRA + "ERROR_MESSAGE", message);
            return error;
        }
    }
}
