package com.gardedex.ncsmusic2018;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the status page of its server (http://host:port/7.html), executed with the
 * stream's URL.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, String> {

    private final PlaylistTools.PlaylistListener listener;

    public ShoutcastInfoTask(PlaylistTools.PlaylistListener listener, Runnable onError) {
        super(onError);
        this.listener = listener;
    }

    @Override
    String lookUp(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // getPort() is -1 when the URL names no port, and the URL constructor takes -1 as the
        // protocol's default port.
        HttpURLConnection http = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                "/7.html").openConnection();
        // Such servers send the page only to a browser; to anything else they send the stream.
        http.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = http.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            http.disconnect();
        }
    }

    @Override
    void deliver(String html) {
        PlaylistTools.readStatusPage(html, listener);
    }
}
