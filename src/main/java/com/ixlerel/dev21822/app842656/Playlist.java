/*
 * Holds an ordered list of AudioItems with a current position and repeat and shuffle settings,
 * plus two helpers that create and persist it. PlaylistExpander collects items from parallel
 * resource arrays. Its expand method also downloads each feed entry and parses it as RSS, and
 * build then copies everything into a Playlist. PlaylistLoader.write stores a Playlist's fields
 * and items as one JSON object, and open followed by createPlaylist reads it back. Both helpers
 * track progress with PlaylistLoader.State, from PENDING through RUNNING to DONE or FAILED, and
 * their moveTo leaves a CANCELLED state unchanged.
 */
package com.ixlerel.dev21822.app842656;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current index (-1 for none). Built by PlaylistExpander, stored
 * as JSON by PlaylistLoader.
 */
public class Playlist {

    /**
     * Only ALL_TRACKS changes how previous and next behave in this class.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Stored, copied by build and persisted by the loader; previous and next here walk the list in
     * order whatever its value.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL: the user asked for another track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { MANUAL, FEED }

    /**
     * May be null; classNameFragment is derived from it once, in the constructor, and is not
     * updated if id is reassigned later.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String link;
    public String imageUrl;
    public String subtitle;
    public String category;
    /**
     * Set here only when a playlist is read from JSON; build leaves it null.
     */
    public String audioFolder;
    public String className;
    /**
     * The part of id before '/', e.g. "Podcast_1595327781_6c509dd05e"; never null.
     */
    public String classNameFragment;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by PlaylistLoader.write, so a reloaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Each Playlist owns its list: build passes in a copy, so later additions to the expander do
     * not appear here.
     */
    private final List<AudioItem> items;
    /**
     * Not persisted, so every built or loaded playlist starts with no current track.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        int slash = id != null ? id.indexOf('/') : -1;
        // For example, "Podcast_1/episodes" gives "Podcast_1", an id without '/' is used whole,
        // and a null id gives "".
        this.classNameFragment = id == null ? "" : slash >= 0 ? id.substring(0, slash) : id;
    }

    public static void checkState() {
    }

    /**
     * True when some entry of the types array is "feed" with a non-empty file.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the end of the shorter array, so a type without a matching file entry is never
        // counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromString(types[i]).isExpandable() && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an out-of-range index makes getCurrentItem return null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when -1 is passed in.
        return currentIndex != -1 && currentIndex == index;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            // Items with a null uri are skipped, so a null argument always returns -1.
            if (itemUri != null && itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same id; false for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two null ids count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /**
     * A Playlist with the same id and the same uris in the same order.
     */
    public boolean isEqualTo(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) object;
        // Different ids or sizes fail before any items are compared.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves back one track; from the first (or none) to the last with ALL_TRACKS, else to the first.
     */
    public void previous() {
        // An empty list leaves currentIndex unchanged, even if it is not -1.
        if (items.isEmpty()) {
            return;
        }
        if (currentIndex > 0) {
            currentIndex--;
        } else {
            // Example: with 5 items and index 0 or -1, ALL_TRACKS moves to 4 and the other modes
            // move to 0.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
    }

    /**
     * Moves on one track. After the last, ALL_TRACKS wraps to the first and the others stay.
     * AudioService.onCompletion decides what ends a track, ONE_TRACK's replay included.
     */
    public void next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return;
        }
        // Example: with 3 items, index -1 goes to 0. Index 2 goes to 0 under ALL_TRACKS; otherwise
        // it stays at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /**
     * Builds a Playlist from the resource arrays (addTracks, on the UI thread) or from the arrays
     * with their feeds fetched and read (expand, on a manager's worker thread).
     */
    public static class PlaylistExpander {
        /**
         * Compared with the parser's namespace URI to pick out iTunes elements, since feed parsing
         * runs with namespaces enabled.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        /**
         * These header fields may be set by the caller; parseFeed fills only the ones still null
         * or empty.
         */
        public String id;
        public String title;
        public String description;
        public String author;
        public String link;
        public String imageUrl;
        public String subtitle;
        public String category;
        public String episodeClassName;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Accumulates across addTracks and expand calls in call order; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the loops in expand and parseFeed
         * without locking.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * One item per entry of the four parallel arrays. Feed entries are left out: this is for
         * playlists that are not expandable.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the count; a shorter titles, descriptions or types array yields
            // "" for the missing entries through entry().
            for (int i = 0; i < files.length; i++) {
                TrackType type = TrackType.fromString(entry(types, i));
                if (!type.isExpandable()) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            return this;
        }

        /**
         * Like addTracks, but each feed entry is fetched over HTTP and read as RSS 2.0. A fetch or
         * parse error marks the expander failed, and build then returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Has no effect if cancel() came first, and the loop below then exits at once.
            moveTo(PlaylistLoader.State.RUNNING);
            try {
                // Cancellation is checked between entries here and between parser events inside
                // parseFeed.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromString(entry(types, i));
                    if (type.isExpandable()) {
                        // A feed entry with an empty or null URL is skipped without counting as an
                        // error.
                        if (files[i] != null && files[i].length() > 0) {
                            readFeed(files[i]);
                        }
                    } else {
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    }
                }
                // A cancelled run stays CANCELLED, and build still returns a playlist of the items
                // gathered so far.
                moveTo(PlaylistLoader.State.DONE);
            } catch (IOException e) {
                // Any single feed failing fails the whole expansion; items already added stay in
                // the list, but build returns null.
                e.printStackTrace();
                moveTo(PlaylistLoader.State.FAILED);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                moveTo(PlaylistLoader.State.FAILED);
            }
            // Returned for chaining into build().
            return this;
        }

        /**
         * className is the episode class name; no track is current. Null after a failed expand.
         */
        public Playlist build() {
            // Only FAILED returns null; PENDING, RUNNING, DONE and CANCELLED all build from the
            // current items.
            if (state == PlaylistLoader.State.FAILED) {
                return null;
            }
            // Copies the list so the Playlist does not share it with this expander.
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.subtitle = subtitle;
            playlist.category = category;
            playlist.className = episodeClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        /**
         * Synchronized with moveTo, so a cancel cannot be overwritten by a state change that has
         * already read the old value.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        private synchronized void moveTo(PlaylistLoader.State newState) {
            if (state != PlaylistLoader.State.CANCELLED) {
                state = newState;
            }
        }

        private static String entry(String[] array, int index) {
            // Missing entries, or a null array, read as "" rather than null.
            return array != null && index < array.length ? array[index] : "";
        }

        private void readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout is 30 s and read timeout 60 s; exceeding either throws an
            // IOException that fails the expansion.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 is turned into an IOException, which fails the whole
                // expand.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    // The stream is closed before the connection is disconnected, on both the
                    // success and error paths.
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * One REMOTE item per item with an enclosure url. The channel fills empty expander fields;
         * its author and title stand in for an item's missing artist and album.
         */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is required for getNamespace to tell plain RSS elements (empty
            // namespace) from iTunes ones.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the XML declaration.
            parser.setInput(in, null);

            List<AudioItem> feedItems = new ArrayList<>();
            // The channel's own title and author are kept apart from the expander fields, which
            // fill() may have left unchanged, so that items are defaulted from this feed.
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            // True inside the channel's <image>, whose title, link and url belong to the image and
            // must not overwrite the channel fields.
            boolean inImage = false;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    boolean rss = "".equals(parser.getNamespace());
                    // Starts a new item with a null uri; it is kept at </item> only if an
                    // enclosure sets a uri.
                    if (rss && "item".equals(name)) {
                        item = new AudioItem(null, "", "", TrackType.REMOTE);
                    } else if (item != null) {
                        if (rss && "title".equals(name)) {
                            // nextText() moves the parser to this element's end tag, so the
                            // parser.next() below continues after it.
                            item.title = parser.nextText().trim();
                        } else if (rss && "description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if (rss && "pubDate".equals(name)) {
                            // Only a date DateParser reads: the lists parse it unchecked.
                            String date = parser.nextText().trim();
                            if (DateParser.parse(date) != null) {
                                item.date = date;
                            }
                        } else if (rss && "enclosure".equals(name)) {
                            // If an item has several enclosures, the last one's url is used.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (itunes && "author".equals(name)) {
                            item.artist = parser.nextText().trim();
                        } else if (itunes && "subtitle".equals(name)) {
                            item.album = parser.nextText().trim();
                        } else if (itunes && "duration".equals(name)) {
                            item.duration = parseDuration(parser.nextText().trim());
                        }
                    } else if (rss && "image".equals(name)) {
                        inImage = true;
                    } else if (rss && "url".equals(name) && inImage) {
                        // The channel image URL from <image><url> wins over a later itunes:image,
                        // because fill keeps the first non-empty value.
                        imageUrl = fill(imageUrl, parser.nextText().trim());
                    } else if (rss && "title".equals(name) && !inImage) {
                        channelTitle = parser.nextText().trim();
                        title = fill(title, channelTitle);
                    } else if (rss && "description".equals(name) && !inImage) {
                        description = fill(description, parser.nextText().trim());
                    } else if (rss && "link".equals(name) && !inImage) {
                        link = fill(link, parser.nextText().trim());
                    } else if (rss && "category".equals(name)) {
                        // Plain and iTunes categories both go through fill, so the first non-empty
                        // one found is kept, and nested iTunes categories do not replace it.
                        category = fill(category, parser.nextText().trim());
                    } else if (itunes && "category".equals(name)) {
                        category = fill(category, parser.getAttributeValue(null, "text"));
                    } else if (itunes && "author".equals(name)) {
                        channelAuthor = parser.nextText().trim();
                        author = fill(author, channelAuthor);
                    } else if (itunes && "subtitle".equals(name)) {
                        subtitle = fill(subtitle, parser.nextText().trim());
                    } else if (itunes && "image".equals(name)) {
                        imageUrl = fill(imageUrl, parser.getAttributeValue(null, "href"));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Items without an enclosure URL are dropped here.
                    if ("item".equals(parser.getName()) && item != null) {
                        if (item.uri != null && item.uri.length() > 0) {
                            feedItems.add(item);
                        }
                        // Reset so that tags after this item are treated as channel-level again.
                        item = null;
                    } else if ("image".equals(parser.getName())) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            // Items are appended only after parsing stops, so a cancelled parse still adds the
            // complete items read so far.
            for (AudioItem feedItem : feedItems) {
                if (feedItem.artist == null || feedItem.artist.length() == 0) {
                    // channelAuthor stays null when the feed has no channel-level itunes:author,
                    // so the artist may end up null.
                    feedItem.artist = channelAuthor;
                }
                if (feedItem.album == null || feedItem.album.length() == 0) {
                    feedItem.album = channelTitle;
                }
                items.add(feedItem);
            }
        }

        private static String fill(String current, String value) {
            // Keeps the current value unless it is null or empty; the new value may itself be
            // null.
            return current == null || current.length() == 0 ? value : current;
        }

        /**
         * "s", "m:s" or "h:m:s" in seconds; 0 when it cannot be read.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Example: "1:02:03" gives ((0·60+1)·60+2)·60+3 = 3723, and "90.5" gives 90.
                    // An empty string splits to one empty part, whose parse throws, so the result
                    // is 0.
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir. The managers cancel it by
     * assigning CANCELLED to state.
     */
    public static class PlaylistLoader {
        /**
         * Shared by PlaylistExpander and PlaylistLoader.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Updates the field named "state" by compare-and-set; that field must stay a volatile,
         * non-static State field with this exact name.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, State.class, "state");

        public volatile State state = State.PENDING;
        /**
         * lastModified of the opened file.
         */
        public long timestamp;

        /**
         * Only set by the one-argument constructor; write dereferences it.
         */
        private Playlist playlist;
        /**
         * Set by open and read by createPlaylist; it stays null if open was cancelled before
         * parsing.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing, and IOException when it cannot be
         * read as a playlist.
         */
        public void open(Context context, String filename) throws IOException {
            // If already cancelled, the state stays CANCELLED, but the file is still opened and
            // the read loop ends after at most one buffer.
            moveTo(State.RUNNING);
            try {
                FileInputStream in = context.openFileInput(filename);
                timestamp = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // A cancellation stops reading; the partial text is then not parsed, and
                    // createPlaylist returns null.
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    // UTF-8 matches the encoding used by write.
                    json = new JSONObject(bytes.toString("UTF-8"));
                }
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                // JSON errors are wrapped so callers handle a single IOException type.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by open, or null if nothing was read.
         */
        public Playlist createPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            // A missing or non-array "items" gives an empty playlist rather than an error.
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (o == null) {
                    continue;
                }
                AudioItem item = new AudioItem(text(o, "uri"), text(o, "title"), text(o, "description"), TrackType.fromString(text(o, "type")));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.date = text(o, "date");
                // A missing duration reads as 0.
                item.duration = o.optInt("duration");
                items.add(item);
            }
            // A missing id becomes null, which gives a classNameFragment of "".
            Playlist result = new Playlist(text(json, "id"), items);
            result.title = text(json, "title");
            result.description = text(json, "description");
            result.author = text(json, "author");
            result.link = text(json, "link");
            result.imageUrl = text(json, "imageUrl");
            result.subtitle = text(json, "subtitle");
            result.category = text(json, "category");
            result.audioFolder = text(json, "audioFolder");
            result.className = text(json, "className");
            // A missing key defaults to OFF or SEQUENTIAL, but a name that is not one of the
            // enum's constants makes valueOf throw IllegalArgumentException.
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            return result;
        }

        public void write(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            String text;
            try {
                JSONArray array = new JSONArray();
                // Items are written in list order, so createPlaylist rebuilds the same order.
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("date", item.date)
                            .put("duration", item.duration)
                            .put("type", item.type.name()));
                }
                // currentIndex and playbackState are not written, so they reset when the playlist
                // is loaded.
                text = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("link", playlist.link)
                        .put("imageUrl", playlist.imageUrl)
                        .put("subtitle", playlist.subtitle)
                        .put("category", playlist.category)
                        .put("audioFolder", playlist.audioFolder)
                        .put("className", playlist.className)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("items", array)
                        .toString();
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            } finally {
                out.close();
            }
            // Reached only after the bytes were written and the stream closed; leaves CANCELLED
            // unchanged.
            moveTo(State.DONE);
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private synchronized void moveTo(State newState) {
            State current;
            // Retries when state changes between the read and the set. The CAS is needed, in
            // addition to synchronized, because managers assign state directly without the lock,
            // so an external CANCELLED is never overwritten.
            do {
                current = state;
                if (current == State.CANCELLED) {
                    return;
                }
            } while (!STATE.compareAndSet(this, current, newState));
        }

        /**
         * A missing key (put with null removes it) reads as null.
         */
        private static String text(JSONObject o, String key) {
            // Present keys are read with optString, so a non-string value comes back as its string
            // form.
            return o.has(key) ? o.optString(key) : null;
        }
    }
}
