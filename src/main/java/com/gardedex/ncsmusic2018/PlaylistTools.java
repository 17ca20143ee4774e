package com.gardedex.ncsmusic2018;

import java.util.Locale;

/**
 * Reads a stream server's status page.
 */
public final class PlaylistTools {

    /** The page has no status line: the server sent some other HTML page. */
    static final int NO_STATUS = -1;
    /** The page has a status line whose numbers can't be read. */
    static final int BAD_STATUS = -3;

    /** Receives a live stream's status, or the page that came instead of it. */
    public interface PlaylistListener {

        void onDataLoaded(PlaylistData data);

        /** The server sent HTML without a readable status; the code is NO_STATUS or BAD_STATUS. */
        void onHtmlLoaded(String html, int code);
    }

    private PlaylistTools() {
    }

    /**
     * Reads a status page whose body is "currentListeners,streamStatus,peakListeners,maxListeners,
     * uniqueListeners,bitrate,songTitle" and hands the status, or the page with its code, to the listener.
     */
    static void readStatusPage(String html, PlaylistListener listener) {
        // Only the tag search ignores case; the fields are cut from the original html, so the
        // title keeps its case.
        String page = html.toLowerCase(Locale.ROOT);
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        // A limit of 7 keeps commas inside the song title: "5,1,9,100,4,128,A, B" gives the title
        // "A, B". The offset 6 skips "<body>".
        String[] fields = start >= 0 && end > start ? html.substring(start + 6, end).trim().split(",", 7) : new String[0];
        if (fields.length < 7) {
            listener.onHtmlLoaded(html, NO_STATUS);
            return;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Trimmed so spaces around a number still parse.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            // One unreadable number rejects the whole line, and no partial status is delivered.
            listener.onHtmlLoaded(html, BAD_STATUS);
            return;
        }
        listener.onDataLoaded(new PlaylistData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6]));
    }
}
