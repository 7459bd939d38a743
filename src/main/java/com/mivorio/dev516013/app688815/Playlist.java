/*
 * Holds an ordered list of AudioItems with a current display index, and turns playback moves into
 * index changes: next and previous walk a play order that is either the display order or, in
 * shuffle mode, a stored permutation that shuffle makes on demand. Item and order methods
 * synchronize on the playlist, so the item list, the index and the permutation change together.
 * toJson and fromJson carry the whole state except playerState, and PlaylistLoader stores that
 * JSON with a timestamp in a private file. PlaylistBuilder fills a playlist from resource
 * string-arrays, while PlaylistExpander swaps feed entries for the episodes of their RSS documents
 * and can be cancelled from another thread.
 */
package com.mivorio.dev516013.app688815;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of {@link AudioItem}s shown by a screen and played by {@link AudioService}.
 * Display indexes stay stable; shuffling makes a separate play order that next and previous follow.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only next() acts on this: ONE_TRACK holds an AUTOMATIC advance on the same track, and
     * ALL_TRACKS lets the end of the play order wrap to its start.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** Why the playlist moves on: a user skip, or the end of a track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    /** Asset paths are assetFolder + "/" + uri; the folder is the screen name that starts the id. */
    public String assetFolder;
    /** The owning screen's class name. */
    public String className;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Read by playOrder(): switching to SHUFFLE makes a permutation on the next move when none
     * exists or its length does not fit the item count; switching back keeps the old permutation,
     * so a later switch to SHUFFLE with the same item count reuses it.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not write this, so a loaded playlist starts Stopped; PlaylistAdapter reads it to
     * decide whether the current row shows the playing marker.
     */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Display order; every index in this class, currentIndex and the entries of order included,
     * points into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order when shuffled: order[k] is the display index played k-th; null until shuffled. */
    private int[] order;
    private int currentIndex = -1;

    // ----- Items --------------------------------------------------------------------------------

    public synchronized int size() {
        return items.size();
    }

    /** The item at display index i, or null when out of range. */
    public synchronized AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        // Null when there is no current track, since getItem rejects -1.
        return getItem(currentIndex);
    }

    /** The current display index, -1 when there is no current track. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current track; -1 clears it, other out-of-range values are ignored. */
    public synchronized void setCurrentIndex(int i) {
        // Example with three items: 2 is taken, 5 leaves the old index in place, and -1 clears it.
        if (i == -1 || isValidIndex(i)) currentIndex = i;
    }

    public synchronized boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public synchronized boolean isCurrent(int i) {
        // The -1 check keeps "no current track" from matching a query for -1.
        return i != -1 && i == currentIndex;
    }

    public synchronized String uriAt(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate items the later copies are never found.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Entries without a uri are skipped, and a null argument never matches, giving -1.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** The same logical playlist: equal non-null ids. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Because a null id never matches, even an instance compared with itself is false when its
        // id is null.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same instance, or the same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) return true;
        if (other == null) return false;
        int[] mine;
        int[] theirs;
        List<AudioItem> otherItems;
        // The other playlist is copied under its own lock, which is released before this one is
        // taken, so the two locks are never held together and two threads comparing the playlists
        // in opposite directions cannot deadlock.
        synchronized (other) {
            otherItems = new ArrayList<>(other.items);
            // playOrder() may shuffle the other playlist as a side effect when it is in shuffle
            // mode without a fitting permutation.
            theirs = other.playOrder();
        }
        synchronized (this) {
            mine = playOrder();
            // With equal sizes both orders have that length, so mine[k] and theirs[k] stay in
            // range; items are compared pairwise in play order, not display order.
            if (otherItems.size() != items.size()) return false;
            for (int k = 0; k < mine.length; k++) {
                if (!AudioItem.areSame(items.get(mine[k]), otherItems.get(theirs[k]))) return false;
            }
        }
        return true;
    }

    // ----- Order --------------------------------------------------------------------------------

    /** Makes a new random play order, starting with the current track; display indexes do not change. */
    public synchronized void shuffle() {
        int n = items.size();
        int[] o = new int[n];
        for (int i = 0; i < n; i++) o[i] = i;
        // Fisher–Yates: each pass swaps position i with a random position from 0 to i, so every
        // permutation of the display indexes is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = o[i];
            o[i] = o[j];
            o[j] = t;
        }
        // Brings the current track to the front by swapping it with position 0; for example [2, 0,
        // 1] with current 1 becomes [1, 0, 2]. With no current track (-1) nothing matches and the
        // order stays fully random.
        for (int k = 0; k < n; k++) {
            if (o[k] == currentIndex) {
                o[k] = o[0];
                o[0] = currentIndex;
            }
        }
        order = o;
    }

    /**
     * Moves to the next track in play order. At the end it wraps for a MANUAL skip or with
     * ALL_TRACKS; an AUTOMATIC advance stays on the track with ONE_TRACK.
     *
     * @return false when there is nothing more to play (the current index is then unchanged)
     */
    public synchronized boolean next(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) return false;
        // With ONE_TRACK an AUTOMATIC advance returns true without moving, so the caller plays the
        // same track again; a MANUAL skip ignores ONE_TRACK.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        int[] o = playOrder();
        // pos is -1 when there is no current track, so the step below starts at o[0], the first
        // track in play order.
        int pos = positionOf(o, currentIndex);
        if (pos + 1 < n) {
            currentIndex = o[pos + 1];
            return true;
        }
        // Example with three tracks in display order and current 2: a MANUAL skip wraps to 0,
        // while an AUTOMATIC one wraps only with ALL_TRACKS and otherwise returns false.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = o[0];
            return true;
        }
        return false;
    }

    /** Moves back one track in play order, wrapping from the first to the last. */
    public synchronized void previous() {
        int n = items.size();
        if (n == 0) return;
        int[] o = playOrder();
        int pos = positionOf(o, currentIndex);
        // Example with three tracks in display order: current 1 goes to 0, current 0 wraps to 2,
        // and no current track (pos -1) goes to o[0].
        currentIndex = pos > 0 ? o[pos - 1] : (pos == 0 ? o[n - 1] : o[0]);
    }

    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The stored permutation itself is returned, not a copy, so callers only read it; a
            // missing one, or one whose length differs from the item count, is replaced by a fresh
            // shuffle.
            if (order == null || order.length != n) shuffle();
            return order;
        }
        // Sequential mode builds the identity order [0, 1, ..., n-1] anew on each call.
        int[] o = new int[n];
        for (int i = 0; i < n; i++) o[i] = i;
        return o;
    }

    private static int positionOf(int[] o, int index) {
        for (int k = 0; k < o.length; k++) {
            // Linear scan; -1 when the index is not in the order, as for -1 itself.
            if (o[k] == index) return k;
        }
        return -1;
    }

    // ----- Static -------------------------------------------------------------------------------

    /** True when any entry of the two parallel arrays is a feed with a non-empty URL. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        try {
            String[] types = context.getResources().getStringArray(typesArrayRes);
            String[] files = context.getResources().getStringArray(filesArrayRes);
            // The arrays pair up by index, so arrays of different lengths count as not expandable
            // rather than being read out of step.
            if (types.length != files.length) return false;
            for (int i = 0; i < files.length; i++) {
                // Empty or null file entries are skipped before their type is parsed.
                if (files[i] != null && files[i].length() > 0 && AudioItem.TrackType.parse(types[i], files[i]).isExpandable()) return true;
            }
        }
        catch (Resources.NotFoundException e) {
            // A missing resource id also counts as not expandable.
            return false;
        }
        return false;
    }

    /** Debug logging of the playlist sync; off. */
    public static boolean isLoggingEnabled() {
        return false;
    }

    private static String folderOf(String id) {
        int slash = id != null ? id.indexOf('/') : -1;
        // Example: "Screen1/list" gives "Screen1"; an id with no slash, a leading slash or a null
        // id gives "".
        return slash > 0 ? id.substring(0, slash) : "";
    }

    private static String at(String[] array, int i) {
        // Missing arrays, indexes past their end and null entries become "", so titles,
        // descriptions and types may be shorter than the files array.
        return array != null && i < array.length && array[i] != null ? array[i] : "";
    }

    // ----- JSON ---------------------------------------------------------------------------------

    synchronized JSONObject toJson() throws JSONException {
        // Runs under the playlist lock, so fields, index, order and items are written as one
        // consistent snapshot.
        JSONObject o = new JSONObject();
        // JSONObject.put with a null value leaves the key out, and string() reads a missing key
        // back as null, so null fields round-trip.
        o.put("id", id);
        o.put("title", title);
        o.put("description", description);
        o.put("album", album);
        o.put("artist", artist);
        o.put("artwork", artwork);
        o.put("assetFolder", assetFolder);
        o.put("className", className);
        o.put("expandMode", expandMode.name());
        o.put("shuffleMode", shuffleMode.name());
        o.put("repeatMode", repeatMode.name());
        o.put("currentIndex", currentIndex);
        // order is written only once a shuffle has made one; fromJson then leaves it null and
        // playOrder() shuffles when needed.
        if (order != null) {
            JSONArray a = new JSONArray();
            for (int i : order) a.put(i);
            o.put("order", a);
        }
        JSONArray a = new JSONArray();
        for (AudioItem item : items) {
            JSONObject j = new JSONObject();
            j.put("uri", item.uri);
            j.put("title", item.title);
            j.put("description", item.description);
            j.put("artist", item.artist);
            j.put("album", item.album);
            j.put("year", item.year);
            j.put("type", item.type.name());
            a.put(j);
        }
        o.put("items", a);
        return o;
    }

    static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = string(o, "id");
        p.title = string(o, "title");
        p.description = string(o, "description");
        p.album = string(o, "album");
        p.artist = string(o, "artist");
        p.artwork = string(o, "artwork");
        p.assetFolder = string(o, "assetFolder");
        p.className = string(o, "className");
        // A missing key throws JSONException and an unknown name throws IllegalArgumentException
        // from valueOf; PlaylistLoader.load catches both and marks the load failed.
        p.expandMode = ExpandMode.valueOf(o.getString("expandMode"));
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        JSONArray a = o.getJSONArray("items");
        for (int i = 0; i < a.length(); i++) {
            JSONObject j = a.getJSONObject(i);
            AudioItem item = new AudioItem(string(j, "uri"), string(j, "title"), string(j, "description"),
                    AudioItem.TrackType.valueOf(j.getString("type")));
            item.artist = string(j, "artist");
            item.album = string(j, "album");
            item.year = string(j, "year");
            p.items.add(item);
        }
        JSONArray order = o.optJSONArray("order");
        // A saved order that does not match the item count is dropped, and playOrder() reshuffles
        // when the playlist next moves in shuffle mode.
        if (order != null && order.length() == p.items.size()) {
            p.order = new int[order.length()];
            for (int i = 0; i < order.length(); i++) p.order[i] = order.getInt(i);
        }
        // Set after the items are in place, because setCurrentIndex checks against the item count;
        // an out-of-range saved index leaves the playlist with no current track.
        p.setCurrentIndex(o.optInt("currentIndex", -1));
        return p;
    }

    private static String string(JSONObject o, String name) throws JSONException {
        // isNull is true for both an absent key and an explicit JSON null.
        return o.isNull(name) ? null : o.getString(name);
    }

    // ----- Nested classes -----------------------------------------------------------------------

    /** Builds a playlist from a screen's four parallel string-arrays. */
    public static class PlaylistBuilder {

        public String id;
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Keeps no reference to the context.
         */
        public PlaylistBuilder(Context context) {
        }

        /** Appends one item per index of the four parallel arrays. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The files array sets the item count; each type is parsed together with its file, and
            // shorter companion arrays fill in "" through at().
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Each call makes a new playlist with its own item list, so tracks added to the builder
         * later do not reach playlists already built, though the AudioItem objects are shared.
         * title and the other display fields stay null, and assetFolder comes from the id.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.assetFolder = folderOf(id);
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /** Expands feed entries into their episodes over HTTP; runs on a worker thread, cancel() from any thread. */
    public static class PlaylistExpander {

        public String description;
        public String album;
        public String artist;
        public String artwork;
        /** The owning screen's class, for the expanded playlist. */
        public String className;

        private final String id;
        private final String title;
        /**
         * Shares PlaylistLoader's state values; expand() moves it forward and cancel() sets
         * CANCELLED from any thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The connection of the feed request in progress, so cancel() can disconnect it.
         */
        private volatile HttpURLConnection connection;
        private Playlist result;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Blocking. Each feed entry is replaced by its RSS items (title, description, enclosure url)
         * as remote files; other entries pass through. A feed that fails is left out.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that arrives before expand starts makes it return without touching state or
            // result.
            if (state == PlaylistLoader.LoaderState.CANCELLED) return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.className = className;
            playlist.assetFolder = folderOf(id);
            boolean failed = false;
            // The cancel check runs before each entry, so a cancelled expansion stops between
            // entries as well as inside a request.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i), files[i]);
                if (type.isExpandable()) {
                    // A feed that throws is left out but marks failed; the remaining entries
                    // continue.
                    try {
                        playlist.items.addAll(fetchFeed(files[i]));
                    }
                    catch (IOException | XmlPullParserException e) {
                        failed = true;
                    }
                }
                else {
                    playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            // After a cancel neither result nor state is set, so state stays CANCELLED and build()
            // returns null.
            if (isCancelled()) return this;
            // Only a failure with nothing at all to show yields null: one failing feed next to a
            // feed with three episodes finishes with those three, while entries that yield no
            // items without any error still finish with an empty playlist.
            result = (failed && playlist.items.isEmpty()) ? null : playlist;
            state = result != null ? PlaylistLoader.LoaderState.FINISHED : PlaylistLoader.LoaderState.FAILED;
            return this;
        }

        /** The expanded playlist, or null if expansion failed or was cancelled. */
        public Playlist build() {
            return isCancelled() ? null : result;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            // Reads the field once because fetchFeed clears it when its request ends; the local
            // copy cannot turn null between the check and disconnect().
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private List<AudioItem> fetchFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published before the cancel check, so a cancel() racing with this
            // call either sees the connection and disconnects it or is seen by the check.
            connection = c;
            try {
                if (isCancelled()) throw new IOException("cancelled");
                // Both limits are 15 seconds, one for connecting and one for each read.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Any answer other than 200 counts as a failed feed, which expand() catches as an
                // IOException.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode() + " " + url);
                try (InputStream in = c.getInputStream()) {
                    return parseRss(in);
                }
            }
            finally {
                // Cleared before disconnecting so a later cancel() no longer reaches a finished
                // request.
                connection = null;
                c.disconnect();
            }
        }

        private List<AudioItem> parseRss(InputStream in) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the document's encoding itself.
            parser.setInput(in, null);
            boolean inItem = false;
            String itemTitle = "";
            String itemDescription = "";
            String enclosure = null;
            // A cancel ends parsing early; expand() then discards these episodes.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    // Each item start resets the fields, and title, description and enclosure
                    // count only inside an item, so the channel's own title and description are
                    // ignored.
                    if ("item".equals(name)) {
                        inItem = true;
                        itemTitle = "";
                        itemDescription = "";
                        enclosure = null;
                    }
                    else if (inItem && "title".equals(name)) {
                        // nextText() leaves the parser on the closing title tag, which the loop's
                        // next() then moves past.
                        itemTitle = parser.nextText().trim();
                    }
                    else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText().trim();
                    }
                    else if (inItem && "enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    inItem = false;
                    // An item without an enclosure url, or with an empty one, adds nothing; a
                    // missing title or description stays "".
                    if (enclosure != null && enclosure.length() > 0) {
                        episodes.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.TrackType.REMOTE_FILE));
                    }
                }
            }
            return episodes;
        }
    }

    /** Saves a playlist as JSON with its timestamp in the app's private files, and loads it back. */
    public static class PlaylistLoader {

        /**
         * Also used by PlaylistExpander for its state.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** May be set to CANCELLED from another thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, a read error IOException;
         * unparsable content sets the failed state without throwing.
         */
        public void load(Context context, String filename) throws IOException {
            // Cancelled before it starts, a load returns without reading; finish() never
            // overwrites CANCELLED, so a cancel during the load remains the final state.
            if (isCancelled()) return;
            state = LoaderState.RUNNING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is collected before decoding as UTF-8, so a multi-byte character
                // split between buffers is decoded intact.
                for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                text = new String(bytes.toByteArray(), UTF_8);
            }
            catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject o = new JSONObject(text);
                timestamp = o.getLong("timestamp");
                playlist = fromJson(o.getJSONObject("playlist"));
                finish(LoaderState.FINISHED);
            }
            catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
        }

        /** Writes the playlist and the current time to the file. */
        public void save(Context context, String filename) throws IOException {
            // Needs a non-null playlist, from the constructor or an earlier successful load;
            // MODE_PRIVATE replaces any earlier file of that name.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                long now = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", now);
                o.put("playlist", playlist.toJson());
                out.write(o.toString().getBytes(UTF_8));
                // The timestamp changes only after the bytes are written.
                timestamp = now;
                finish(LoaderState.FINISHED);
            }
            catch (JSONException e) {
                finish(LoaderState.FAILED);
                // A serialization error is reported as an IOException, so callers handle one
                // exception type.
                throw new IOException(e);
            }
            catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            // Null until a load finishes or a playlist is passed to the constructor; the context
            // is not used.
            return playlist;
        }

        private void finish(LoaderState end) {
            if (!isCancelled()) state = end;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
