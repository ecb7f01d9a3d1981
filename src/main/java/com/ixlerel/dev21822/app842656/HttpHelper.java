/*
 * Prepares an HTTP connection with timeouts and headers, checks the media type of its response,
 * and streams the response body into a file with chunked progress reports. The connection returned
 * by openConnection is what the other two methods take. Reading the content type sends the
 * request, and downloadToFile always disconnects the connection, so it cannot be used after that
 * call.
 */
package com.ixlerel.dev21822.app842656;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * The HTTP steps of FileDownloader.
 */
public class HttpHelper {

    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getChunkSize();

        /** Returns true to stop the download. */
        boolean reportProgress(long currentBytes);
    }

    /**
     * Returns null when the url is not an http(s) one. The request is sent on first use.
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> headers, int connectMs, int readMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Schemes other than http and https, such as file, give a different URLConnection subclass
        // and end here.
        if (!(connection instanceof HttpURLConnection))
            return null;
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null)
            connection.setRequestProperty("Accept", accept);
        // These headers are set after Accept, so an Accept entry in the map replaces the accept
        // argument.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return (HttpURLConnection) connection;
    }

    /**
     * "text/html; charset=utf-8" matches "text/html".
     */
    public static boolean matchesContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        int index = contentType.indexOf(';');
        if (index >= 0)
            contentType = contentType.substring(0, index);
        // Both sides are lower-cased, so "TEXT/HTML" also matches "text/html".
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String type : contentTypes) {
            if (contentType.equals(type.toLowerCase(Locale.US)))
                return true;
        }
        return false;
    }

    /**
     * Reports progress after every chunk of the listener's size. A stop or a failure deletes the
     * partial file.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        boolean complete = false;
        OutputStream out = null;
        InputStream in = null;
        try {
            // Passes on the Content-Length header value, which is -1 when the server sends none.
            listener.setTotalBytes(connection.getContentLength());
            final long chunkSize = listener.getChunkSize();
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long bytes = 0;
            // With a 10000-byte chunk and the 8192-byte buffer, the first read takes up to 8192
            // bytes and the second at most 1808, so the report fires at 10000 and the next one is
            // set for 20000.
            long nextReport = chunkSize;
            int count;
            // Reads stop at each chunk's end, so progress is reported at exact multiples.
            while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, nextReport - bytes))) != -1) {
                out.write(buffer, 0, count);
                bytes += count;
                if (bytes >= nextReport) {
                    nextReport += chunkSize;
                    if (listener.reportProgress(bytes))
                        return;
                }
            }
            // The stream is closed here, not only in finally, so a failed final flush throws and
            // the file is deleted instead of being kept as complete.
            out.close();
            out = null;
            complete = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // игнорируем
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // игнорируем
                }
            }
            connection.disconnect();
            if (!complete)
                file.delete();
        }
    }
}
