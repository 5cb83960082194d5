package com.ralsator.souratalkahfyasserdosari;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page, /7.html on the stream's host: its body holds current
 * listeners, online status, peak, max and unique listeners, bitrate and song title, comma
 * separated. Without a status page, the stream's own title is read as from a remote file.
 */
public class StreamMetadataTask extends RemoteMetadataTask {

    public StreamMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // Each wait is bounded to ten seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
            String page = bytes.toString("UTF-8");
            int start = page.indexOf("<body>");
            int end = page.indexOf("</body>");
            // Falls back when either tag is missing or they are out of order.
            if (start < 0 || end < start) return super.doInBackground(urls);
            // +6 skips "<body>". The limit of 7 keeps commas in the song title, e.g.
            // "3,1,10,100,5,128,A, B" gives the title "A, B".
            String[] fields = page.substring(start + 6, end).split(",", 7);
            // Fewer than seven fields means it is not a status page.
            if (fields.length < 7) return super.doInBackground(urls);
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return super.doInBackground(urls);
        } finally {
            // Runs on every path, after any fallback has finished.
            if (connection != null) connection.disconnect();
        }
    }
}
