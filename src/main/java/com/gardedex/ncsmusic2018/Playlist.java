/*
 * Holds a screen's tracks in a list fixed by the constructor and moves currentIndex along
 * playOrder. In SEQUENTIAL mode playOrder is row order; in SHUFFLE mode it is the order array
 * drawn by shuffle(). AudioService drives next, previous and shuffle and writes its state back
 * into state. toJson and fromJson carry the whole playlist, saved shuffle order included, through
 * PlaylistFile, which adds a timestamp header. PlaylistExpander builds playlists from a screen's
 * resource arrays and turns each podcast feed into one track per feed item. The hasSameTracks
 * cache is static, shared by every playlist and guarded by the class lock.
 */
package com.gardedex.ncsmusic2018;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the play order and the repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** Where a playlist comes from. */
    public enum Source {AUTOMATIC}

    /** Why the current track moves: a user's request, or the end of the track being played. */
    public enum ChangeReason {MANUAL, TRACK_ENDED}

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String extras;
    public String creator;
    public String category;
    public String imageName;
    public String coverArt;
    public String genre;
    /** The screen that shows this playlist. */
    public String className;
    /** The asset folder of the bundled tracks; the part of the id before its last '/'. */
    public String folder;
    public Source source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * -1 means no current track. fromJson may store any number here; the getters below turn an
     * out-of-range value into -1 or null.
     */
    public int currentIndex = -1;
    /** Position to resume the current track at, in ms. */
    public int position;
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Never changed after the constructor, so the length of order always equals its size.
     */
    private final List<AudioItem> items;
    /** The shuffled play order: indexes into items. */
    private int[] order;

    /** The last pair compared by hasSameTracks, and the result; cleared by prepareSync. */
    private static Playlist comparedA, comparedB;
    private static boolean comparedResult;

    /**
     * The tracks are copied into a new list, so later changes to the caller's list do not reach
     * the playlist. order starts as 0, 1, 2, and so on, so switching to SHUFFLE before any
     * shuffle() plays the rows in order.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when a screen's track list has an entry to expand (a podcast feed), so it
     * must be built by the playlist manager.
     */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArray);
        String[] files = resources.getStringArray(filesArray);
        // Types and files are paired only up to the shorter array. An expandable type with an
        // empty file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the last comparison, so that a sync compares the lists afresh. */
    public static synchronized void prepareSync() {
        comparedA = null;
        comparedB = null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areEqual(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches no track.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same tracks in the same rows; other may be null. */
    public boolean hasSameTracks(Playlist other) {
        synchronized (Playlist.class) {
            // A hit needs the very same pair in the same roles. After a.hasSameTracks(b), a
            // repeated a.hasSameTracks(b) comes from the cache, but b.hasSameTracks(a) compares
            // again.
            if (other != null && comparedA == this && comparedB == other) {
                return comparedResult;
            }
        }
        // The rows are compared outside the lock, so two threads may compare at the same time.
        // Each one stores its own pair and result, and the last write stays.
        boolean same = other != null && other.items.size() == items.size();
        for (int i = 0; same && i < items.size(); i++) {
            same = items.get(i).isSameAs(other.items.get(i));
        }
        synchronized (Playlist.class) {
            comparedA = this;
            comparedB = other;
            comparedResult = same;
        }
        return same;
    }

    /** The same play order, as shuffled. */
    public boolean hasSameOrder(Playlist other) {
        // In SEQUENTIAL mode playOrder is row order. Two sequential playlists of equal size
        // therefore always match here, whatever shuffle order they have stored.
        return other != null && java.util.Arrays.equals(playOrder(), other.playOrder());
    }

    /** The same playlist: this one, or one with the same id, tracks and order. */
    public boolean isSame(Playlist other) {
        // A playlist without an id only matches itself.
        return other == this || (other != null && id != null && id.equals(other.id) && hasSameTracks(other)
                && hasSameOrder(other));
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // Example with four tracks and current track 2: a draw of 3, 0, 2, 1 becomes 3, 0, 1 and
        // then 2, 3, 0, 1. With no valid current track, the drawn order is kept as it is.
        Collections.shuffle(shuffled, new Random());
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value currentIndex, not the element at that
            // position.
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * In SHUFFLE mode this returns the live order array, so callers must not change it. In
     * SEQUENTIAL mode it builds a new row-order array on each call.
     */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Returns -1 when currentIndex is not in the order, for example when it is -1. next then goes
     * to the first track of the order, and previous to the last.
     */
    private int orderPosition() {
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track, repeat-one stays on it and the last
     * track ends the list unless all tracks repeat; a manual move wraps round. Returns false when there
     * is no next track.
     */
    public boolean next(ChangeReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one returns true without moving, so the same track starts again. A MANUAL move
        // under repeat-one still moves on.
        if (reason == ChangeReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with three tracks in row order and the last one current: next is 3, past the
        // end. A TRACK_ENDED with repeat OFF returns false and leaves currentIndex on the last
        // track; ALL_TRACKS or a MANUAL move wraps to row 0.
        int next = orderPosition() + 1;
        if (next >= items.size()) {
            if (reason == ChangeReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = playOrder()[next];
        return true;
    }

    /** Moves to the previous track in play order, wrapping round to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat mode and the change reason play no part here: from the first track of the order
        // it always wraps to the last.
        int previous = orderPosition() - 1;
        currentIndex = playOrder()[previous < 0 ? items.size() - 1 : previous];
        return true;
    }

    JSONObject toJson() throws JSONException {
        // put drops a key whose value is null, so unset text fields are left out. order is written
        // in full even in SEQUENTIAL mode, so a saved shuffle order is kept for a later switch
        // back.
        JSONObject json = new JSONObject().put("id", id).put("name", name).put("description", description)
                .put("artwork", artwork).put("extras", extras).put("creator", creator).put("category", category)
                .put("imageName", imageName).put("coverArt", coverArt).put("genre", genre)
                .put("className", className).put("folder", folder).put("currentIndex", currentIndex)
                .put("position", position).put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name());
        if (source != null) {
            json.put("source", source.name());
        }
        if (state != null) {
            json.put("state", state.name());
        }
        JSONArray tracks = new JSONArray();
        JSONArray playOrder = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            tracks.put(items.get(i).toJson());
            playOrder.put(order[i]);
        }
        return json.put("items", tracks).put("order", playOrder);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray tracks = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        Playlist playlist = new Playlist(items);
        // Each of the first items-count entries must be present, or getInt throws JSONException.
        JSONArray playOrder = json.getJSONArray("order");
        for (int i = 0; i < playlist.order.length; i++) {
            playlist.order[i] = playOrder.getInt(i);
        }
        // The null fallback restores the fields that toJson left out.
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.description = json.optString("description", null);
        playlist.artwork = json.optString("artwork", null);
        playlist.extras = json.optString("extras", null);
        playlist.creator = json.optString("creator", null);
        playlist.category = json.optString("category", null);
        playlist.imageName = json.optString("imageName", null);
        playlist.coverArt = json.optString("coverArt", null);
        playlist.genre = json.optString("genre", null);
        playlist.className = json.optString("className", null);
        playlist.folder = json.optString("folder", null);
        // Stored directly, not through setCurrentIndex, so an out-of-range index stays stored and
        // only the getters turn it into -1 or null.
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.position = json.getInt("position");
        // valueOf throws IllegalArgumentException, not JSONException, for a name the enum lacks.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.source = json.has("source") ? Source.valueOf(json.getString("source")) : null;
        if (json.has("state")) {
            playlist.state = AudioService.State.valueOf(json.getString("state"));
        }
        return playlist;
    }

    /**
     * A playlist's file in the app's files folder: a JSON object whose header, the save time, comes first.
     * The state may be set to CANCELLED from another thread to stop a read.
     */
    public static class PlaylistFile {

        public enum State {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        /**
         * volatile, so a CANCELLED set on another thread is seen by the read loop.
         */
        public volatile State state = State.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject content;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void read(Context context, String fileName) throws IOException {
            // Cancellation is checked once per line. A cancelled read returns with state CANCELLED
            // and keeps the earlier content and timestamp.
            state = State.LOADING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName),
                    StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                content = json.getJSONObject("playlist");
                // A cancel that comes during parsing still wins: content and timestamp are set,
                // but the state stays CANCELLED.
                if (!isCancelled()) {
                    state = State.LOADED;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /** The playlist read by read(), or null before it. */
        public Playlist toPlaylist(Context context) {
            try {
                // Builds a new Playlist from the kept JSON on every call, so each caller gets its
                // own instance.
                return content == null ? null : fromJson(content);
            } catch (JSONException e) {
                state = State.FAILED;
                return null;
            }
        }

        /** Writes the playlist with the current time as its header. */
        public void save(Context context, String fileName) throws IOException {
            // Needs the playlist that was passed to the constructor. MODE_PRIVATE replaces any
            // earlier file of that name.
            state = State.SAVING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from a screen's track arrays. expand() also replaces each podcast feed entry by the
     * tracks it lists, fetching it over the network; cancel() stops it from another thread.
     */
    public static class PlaylistExpander {

        private enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /** The playlist's id: its asset folder, '/', its name. */
        public String id;
        public String name;
        public String description;
        public String artwork;
        public String extras;
        public String creator;
        public String category;
        public String imageName;
        public String coverArt;
        public String genre;
        public String className;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int position;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile, because cancel() sets it from another thread while expand and readFeed read
         * it.
         */
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            // The state is set first so the loops see it, then the live connection is closed to
            // end a read blocked in fetch. The local copy keeps fetch's finally from clearing the
            // field between the check and the call.
            state = State.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /** Takes the screen's tracks as they are, without expanding any entry. */
        public PlaylistExpander loadFromResources(Context context, int files, int titles, int descriptions, int types) {
            // Leaves the state PENDING, so getResult returns null and build() must be used
            // instead. Missing titles, descriptions or types come out as empty strings through
            // entry.
            Resources resources = context.getResources();
            String[] trackFiles = resources.getStringArray(files);
            String[] trackTitles = resources.getStringArray(titles);
            String[] trackDescriptions = resources.getStringArray(descriptions);
            String[] trackTypes = resources.getStringArray(types);
            for (int i = 0; i < trackFiles.length; i++) {
                items.add(new AudioItem(trackFiles[i], entry(trackTitles, i), entry(trackDescriptions, i),
                        AudioItem.Type.fromName(entry(trackTypes, i))));
            }
            return this;
        }

        /** Adds the tracks, fetching the entries that list other tracks. Runs on the caller's thread. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that comes before the start wins, and expand then does nothing.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
                    // A podcast entry is replaced by its feed's items; the entry's own title and
                    // description are not kept.
                    if (type == AudioItem.Type.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                // An exception after a cancel, such as a read cut off by cancel(), leaves the
                // state CANCELLED, not FAILED.
                if (!isCancelled()) {
                    e.printStackTrace();
                    state = State.FAILED;
                }
            }
            return this;
        }

        /** The expanded playlist, or null when expand() failed or was cancelled. */
        public Playlist getResult() {
            return state == State.DONE ? build() : null;
        }

        /** The playlist with the tracks gathered so far; null after a failed or cancelled expansion. */
        public Playlist build() {
            // Tracks gathered before a failure or a cancel are not handed out.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.extras = extras;
            playlist.creator = creator;
            playlist.category = category;
            playlist.imageName = imageName;
            playlist.coverArt = coverArt;
            playlist.genre = genre;
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.setCurrentIndex(currentIndex);
            playlist.position = position;
            // For an id of pop/Top the folder is pop. An id with no '/', or with '/' only at its
            // start, gives null.
            playlist.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : null;
            return playlist;
        }

        private static String entry(String[] array, int index) {
            // A missing array, or an index past its end, reads as an empty string, so the parallel
            // arrays may differ in length.
            return array != null && index < array.length ? array[index] : "";
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Kept in the field so that cancel() can close the connection from another thread;
            // finally clears it once the read ends.
            connection = http;
            try (InputStream in = http.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read runs before the cancel check, so a chunk read after a cancel is dropped and
                // the text gathered so far is returned. The body is decoded as UTF-8 whatever
                // charset the server declares.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                http.disconnect();
                connection = null;
            }
        }

        /** An RSS feed: each item with an enclosure is a track. */
        private void readFeed(String url) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(fetch(url)));
            String title = "", description = "", enclosure = null;
            boolean inItem = false;
            // Stops at the end of the document or at a cancel, and keeps the tracks already added.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                String tag = parser.getName();
                // Each item starts with empty fields, so a title or enclosure never carries over
                // from one item to the next. Titles and descriptions outside an item, such as the
                // channel's, are skipped.
                if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                    inItem = true;
                    title = "";
                    description = "";
                    enclosure = null;
                } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                    // nextText leaves the parser on the closing tag, which the loop's next() then
                    // steps past.
                    title = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                    description = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                    // The url is resolved against the feed's own address, so a relative one such
                    // as ep1.mp3 ends up beside the feed.
                    enclosure = new URL(new URL(url), parser.getAttributeValue(null, "url")).toString();
                } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                    inItem = false;
                    // Items without an enclosure are skipped, and each track keeps the feed's
                    // order.
                    if (enclosure != null) {
                        items.add(new AudioItem(enclosure, title, description, AudioItem.Type.FILE));
                    }
                }
            }
        }
    }
}
