package com.ralsator.souratalkahfyasserdosari;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url at a time over HTTP to the path it is given and reports how it goes. A cancel
 * reaches the download running or queued before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.examplestudio.souratalkahfyasserdosari.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

    /** The time of the last cancel of each url. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel is recorded at once even while
     * the worker is busy with an earlier download; the cancel intent is then queued too and
     * ignored when its turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // With no timestamp the cancel takes the time it arrived.
            if (url != null) cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled by any cancel for its url at or after its own timestamp; a request
     * without one counts as 0, so every recorded cancel for its url stops it.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        String url = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        if (isCancelled(request)) {
            send(request, "CANCELLED");
            return;
        }
        // The file is written to a ".part" sibling and renamed only when whole, so the target path
        // never holds a partial download.
        File target = new File(toPath);
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String rejected : unacceptable) {
                    // The type is lowercased, so the rejected prefixes must be lower case to
                    // match.
                    if (type.toLowerCase().startsWith(rejected)) {
                        sendError(request, getString(R.string.unsupported_content_type, type));
                        return;
                    }
                }
            }
            // -1 when the server sends no length; it is passed on as is.
            long total = connection.getContentLength();
            send(request, "DOWNLOADING");
            long bytes = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel takes effect within one buffer of up
                    // to 16 KB.
                    if (isCancelled(request)) {
                        // Closed before the delete so the file is not removed while open; the
                        // later close by the try-with-resources does nothing.
                        out.close();
                        partial.delete();
                        send(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // One progress broadcast per buffer read.
                    Intent progress = broadcast(request, "PROGRESS");
                    progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", bytes);
                    progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // A failed rename goes to the catch below, which removes the partial file and reports
            // an error.
            if (!partial.renameTo(target)) throw new IOException("Unable to write " + toPath);
            Intent downloaded = broadcast(request, "DOWNLOADED");
            // The autoplay flag and intent pass through unchanged to the receiver.
            downloaded.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (android.os.Parcelable) request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException e) {
            partial.delete();
            sendError(request, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A broadcast tagged with the request's url, path and cache file. */
    private Intent broadcast(Intent request, String what) {
        // The url, path and cache filename copied below let a receiver match the broadcast to its
        // request.
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, what));
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
