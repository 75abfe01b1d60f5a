/*
 * Each start request becomes a Download run on one worker thread, so transfers follow one another
 * in arrival order, while cancel requests work on the shared list from the main thread. A Download
 * writes to TO_PATH plus ".part" and renames the file into place only on success, so a partial
 * file never sits under the final name. cancel and finish both go through the done flag, and
 * whichever comes first decides the single outcome broadcast. Once no download is left, the
 * service stops itself with the latest start id.
 */
package com.elrivia.remix.populer;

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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one at a time in order of request. A CANCEL request
 * (FROM_URI, TIMESTAMP) ends the matching queued or running downloads requested before it at
 * once: CANCELLED is broadcast then, and a running transfer stops at its next read. Every broadcast carries the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED, ERROR (ERROR_MESSAGE).
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.elrivia.remix.populer.extra.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Queued and running downloads; also the lock for lastStartId. */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * stopSelf with this id has no effect if a newer start has been delivered since.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The same lock that the worker takes to remove a finished download, so the list and
        // lastStartId change together.
        synchronized (downloads) {
            lastStartId = startId;
            if ("com.elrivia.remix.populer.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                for (Iterator<Download> it = downloads.iterator(); it.hasNext(); ) {
                    Download download = it.next();
                    // Only requests made at or before the cancel's TIMESTAMP match (a missing one
                    // reads 0): with a cancel at 150, a request at 100 is cancelled and one at 200
                    // survives.
                    if (download.fromUri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                            && download.request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= intent.getLongExtra(EXTRA + "TIMESTAMP", 0)
                            && download.cancel()) {
                        // Removed and reported now; a download that has already finished is left
                        // for its own run to report and remove.
                        it.remove();
                        send(download.broadcast("CANCELLED"));
                    }
                }
                // A cancel that empties the list ends the service.
                stopIfIdle();
            } else {
                Download download = new Download(intent);
                downloads.add(download);
                worker.execute(download);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdownNow();
        super.onDestroy();
    }

    private void stopIfIdle() {
        synchronized (downloads) {
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private final class Download implements Runnable {
        final Intent request;
        final String fromUri;
        /**
         * Volatile because cancel sets it on the main thread while the worker checks it between
         * reads.
         */
        private volatile boolean cancelled;
        /** The outcome is decided, by cancel or by the end of the transfer. */
        private boolean done;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        }

        Intent broadcast(String name) {
            return new Intent("com.elrivia.remix.populer.FileDownloader.broadcast." + name).putExtras(request);
        }

        /** False when the outcome was already decided. */
        synchronized boolean cancel() {
            if (done) {
                return false;
            }
            // Set under the lock, so finish reliably sees that the outcome is taken.
            cancelled = done = true;
            return true;
        }

        private synchronized boolean finish() {
            // True only for the first of finish and cancel.
            boolean first = !done;
            done = true;
            return first;
        }

        @Override
        public void run() {
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            // The transfer goes to a file beside the target and is deleted at the end in every
            // case; after a rename there is nothing left to delete.
            File part = new File(toPath + ".part");
            String error = null;
            HttpURLConnection connection = null;
            try {
                // A download cancelled while queued was already removed and reported by the
                // cancel, so it returns without touching the list.
                if (cancelled) {
                    return;
                }
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                send(broadcast("DOWNLOADING"));
                // Set before getContentType, which sends the request.
                connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                // Parameters and case are dropped: "Audio/MPEG; charset=x" compares as
                // "audio/mpeg", and a missing type becomes "null".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                } else if (refused != null && refused.contains(type)) {
                    error = "Unacceptable content type " + type;
                } else {
                    // getContentLength is -1 when the length is unknown; TOTAL_BYTES then reports
                    // 0.
                    long total = connection.getContentLength(), received = 0, lastProgress = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        // The check before each read stops a running transfer between buffers.
                        for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            received += n;
                            // Progress goes out at most every 500 ms; a starting value of 0 makes
                            // the first read report at once.
                            if (System.currentTimeMillis() - lastProgress >= 500) {
                                lastProgress = System.currentTimeMillis();
                                send(broadcast("PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", received)
                                        .putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0)));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Skipped when cancel already decided the outcome, so a cancelled transfer sends
            // nothing more.
            if (finish()) {
                // The rename comes only after a clean transfer; a failed rename turns success into
                // ERROR.
                if (error == null && !part.renameTo(new File(toPath))) {
                    error = "Unable to write " + toPath;
                }
                send(error == null ? broadcast("DOWNLOADED") : broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
            }
            part.delete();
            // The removal and the idle check run under the same lock as onStartCommand.
            synchronized (downloads) {
                downloads.remove(this);
                stopIfIdle();
            }
        }
    }
}
