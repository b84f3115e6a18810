/*
 * Fetches a stream's 7.html page on a worker thread, reading at most about 16K characters, and
 * parses its body into a LoadedTrack. doInBackground writes the url and an error code to volatile
 * fields because onPostExecute reads them on the main thread to report a failure. Any IOException
 * counts as unreachable, and an unparseable page counts as not a status page. A null result always
 * means failure.
 */
package com.NorroTia.PianoSound;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTCAST status page, {@code <stream url>/7.html}, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title"
 * (the song title may itself hold commas). On failure the listener first hears onLoadFailed with
 * the stream url and a code, then onTrackLoaded with LoadedTrack.empty(), so the item is shown
 * without metadata.
 */
public class LookupTask extends TrackInfoTask<String, LoadedTrack> {
    /** The status page cannot be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The answer is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int MAX_PAGE_CHARS = 16 * 1024;

    public interface TrackLoadListener {
        void onTrackLoaded(LoadedTrack track);

        void onLoadFailed(String url, int code);
    }

    private final TrackLoadListener listener;
    private volatile String url;
    private volatile int errorCode;

    public LookupTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = readPage(url.endsWith("/") ? url + "7.html" : url + "/7.html");
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        }
        LoadedTrack track = parse(page);
        if (track == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return track;
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        // Every null result from doInBackground has set errorCode first, so the listener always
        // gets one of the two error codes.
        if (track == null) {
            listener.onLoadFailed(url, errorCode);
            track = LoadedTrack.empty();
        }
        listener.onTrackLoaded(track);
    }

    private String readPage(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTCAST server answers 7.html with the audio stream itself unless the client
            // says it is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any final status other than 200 is thrown as an IOException and so is reported as
            // ERROR_UNREACHABLE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            try {
                // ISO-8859-1 maps every byte to one char, so any byte sequence decodes without
                // error.
                Reader reader = new InputStreamReader(in, StandardCharsets.ISO_8859_1);
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[1024];
                int count;
                // Reading stops at 16K chars (the last read can add up to 1023 more), on cancel,
                // or at end of stream. This means a server that answers with endless audio cannot
                // keep the read going.
                while (page.length() < MAX_PAGE_CHARS && !isCancelled()
                        && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
                return page.toString();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * @return the figures of the page's body, or null when it holds no status line.
     */
    static LoadedTrack parse(String page) {
        // The tags are found in a lower-cased copy, but the fields are cut from the original page,
        // so the title keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        // Searching for the closing tag only after the opening tag skips a stray </body> placed
        // before it. A page missing either tag is rejected.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The limit of 7 keeps commas inside the last field: "5,1,9,100,4,128,A, B" gives the
        // title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // All six numbers must parse after trimming, otherwise the whole page is rejected.
            return new LoadedTrack(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
