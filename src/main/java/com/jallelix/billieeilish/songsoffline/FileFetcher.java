package com.jallelix.billieeilish.songsoffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP(S), reporting progress to a callback that can stop it.
 */
public class FileFetcher {
    public interface DownloadCallback {
        /** How many bytes to fetch between two progress reports. */
        int getChunkSize();

        /** The size of the download, 0 when the server does not tell it. */
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Fetches fromUri into toFile. The data goes to a file beside toFile that replaces it only once
     * the whole body has arrived, so a failed or stopped download leaves no partial file.
     *
     * @throws IOException when the fetch fails, the answer is not 2xx, or its type is unacceptable
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            callback.setTotalBytes(Math.max(0, connection.getContentLengthLong()));

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= callback.getChunkSize()) {
                        reportedBytes = progressBytes;
                        stopped = callback.onProgress(progressBytes);
                    }
                }
                if (!stopped)
                    stopped = callback.onProgress(progressBytes);
            }
            if (!stopped && !partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
