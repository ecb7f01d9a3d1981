/*
 * Fetches and parses a SHOUTCAST stream's status on a MetadataTask background thread. It builds
 * the status page URL from the stream URL's scheme, host and port, downloads the page, strips the
 * markup and splits the CSV into a StreamInfo. A network error returns StreamInfo.empty(). A page
 * that cannot be parsed sets unreadPage and returns null, so MetadataTask.onPostExecute calls
 * onMetadataNotAvailable with the raw page instead of onStreamInfoAvailable.
 */
package com.ixlerel.dev21822.app842656;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTCAST stream's status page, scheme://host:port/7.html, whose body is the CSV
 * "current,status,peak,max,unique,bitrate,song".
 */
public class MediaLoader extends MetadataTask<String> {

    public MediaLoader(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        String page;
        try {
            URL stream = new URL(urls[0]);
            // getPort() is -1 when the stream URL has no explicit port, and the URL constructor
            // then uses the scheme's default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // The server gives the page instead of the stream only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 15 seconds, so an unresponsive server ends in an IOException and
            // an empty result rather than a task that hangs.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // If the task is cancelled mid-read, the loop stops and the part already received
                // is still decoded and parsed below.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, n);
                }
                in.close();
                // ISO-8859-1 maps every byte to exactly one char, so decoding never fails,
                // whatever the page's real encoding.
                page = out.toString("ISO-8859-1");
            } finally {
                // Runs even when reading throws, so the connection is released on every path.
                connection.disconnect();
            }
        } catch (IOException e) {
            // A network failure gives an empty StreamInfo rather than null, so the callback
            // receives onStreamInfoAvailable and not onMetadataNotAvailable.
            return StreamInfo.empty();
        }

        // The split limit of 7 keeps commas in the song title. For example,
        // "<body>12,1,40,100,9,128,Song, Live</body>" becomes seven fields with fields[6] = "Song,
        // Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields means the page is not the expected CSV, so the raw page is
        // handed on through unreadPage.
        if (fields.length < 7) {
            unreadPage = page;
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            unreadPage = page;
            return null;
        }
        // The title is the remainder after the sixth comma and is never parsed, so it cannot fail.
        info.songTitle = fields[6].trim();
        return info;
    }
}
