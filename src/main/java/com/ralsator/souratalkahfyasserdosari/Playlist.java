package com.ralsator.souratalkahfyasserdosari;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one list, the one playing and the order they play in.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /** MANUAL is a user's prev or next; COMPLETED is the end of the track that played. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public List<AudioItem> items = new ArrayList<>();
    /** The order of the item indices while shuffling. */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public AudioService.State state = AudioService.State.Stopped;
    /** The assets folder the ASSET tracks are in. */
    public String audioFolder = "audio";
    public String artist;
    public String genre;
    public String album;
    public String artwork;
    public String description;
    public String imageUri;
    public String author;
    public String link;
    public String ownerClassName;
    public String ownerName;
    /**
     * -1 means no track; setCurrentIndex stores any value unchecked, while selectTrack refuses an
     * invalid one.
     */
    private int currentIndex = -1;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * True when the arrays name a feed, which makes the list one that is expanded from its source.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            // valueOf throws IllegalArgumentException on an unknown type name; only pairs up to
            // the shorter array are read, and a FEED with an empty file does not count.
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists are replaced by the managers' worker threads; taking this lock makes what they
     * wrote visible to the caller's thread.
     */
    public static void syncState() {
        synchronized (Playlist.class) {
            // the lock itself is the sync
        }
    }

    public int getCount() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // An index outside the list is never current, even when it equals currentIndex, so -1
        // matches nothing.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean selectTrack(int index) {
        if (!isValidIndex(index)) return false;
        currentIndex = index;
        return true;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // By identity: an equal but separate item is not found.
            if (items.get(i) == item) return i;
        }
        return -1;
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            // First match wins; items without a url never match.
            if (items.get(i).url != null && items.get(i).url.equals(url)) return i;
        }
        return -1;
    }

    /** The same list: the same id, whatever copy of it this is. */
    public boolean isSameAs(Playlist other) {
        // A list without an id is not the same as any, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean isEqualTo(Playlist other) {
        if (!isSameAs(other) || other.getCount() != getCount()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** Makes a new play order of all the tracks. */
    public void shuffle() {
        // Each call makes a new random order holding every index exactly once.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Remade when the track count changed since the last shuffle, so reading the order can
            // replace shuffleOrder.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. A finished track plays again under ONE_TRACK; past
     * the last track the list starts over under ALL_TRACKS and otherwise stays, returning false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Repeating one track applies only to a finished track; a user's next still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // A current index not in the order gives -1 here, so position 0: next with no track starts
        // at the first in play order. With order [2, 0, 1] from 1, position is 3, past the end, so
        // ALL_TRACKS goes to 2 and other modes return false with the index unchanged.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> order = playOrder();
        // With order [2, 0, 1] and current 2, position is -1, so ALL_TRACKS goes to 1. An invalid
        // current index gives -2.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // With no valid track, the first in play order is selected though false is
                // returned.
                if (!isValidIndex(currentIndex)) currentIndex = order.get(0);
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the resource arrays, expanding each FEED entry into the episodes of
     * its RSS 2.0 feed. Can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        public String name;
        public String title;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String artist;
        public String genre;
        public String album;
        public String artwork;
        public String description;
        public String imageUri;
        public String author;
        public String link;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean building;
        private boolean failed;

        public PlaylistExpander(Context context) {
            this(null, context.getString(R.string.app_name));
        }

        public PlaylistExpander(String name, String title) {
            this.name = name;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            expanding = true;
            // titles, descriptions and trackTypes must be at least as long as files. Entries run
            // on the calling thread, and a FEED one fetches over the network, which throws
            // NetworkOnMainThreadException on the main thread. A cancel stops before the next
            // entry.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                if (type == AudioItem.Type.FEED) {
                    // The array's title and description for a FEED entry are not used; its
                    // episodes carry the feed's.
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            expanding = false;
            return this;
        }

        /** The playlist, or null when a feed could not be read or the expander was cancelled. */
        public Playlist build() {
            // One failed feed makes the whole list null, even though addTracks went on with later
            // entries.
            if (failed || cancelled) return null;
            building = true;
            Playlist playlist = new Playlist(name, title);
            // A copy, so later addTracks calls don't change a list already built.
            playlist.items = new ArrayList<>(items);
            playlist.updateMode = updateMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.author = author;
            playlist.link = link;
            playlist.ownerClassName = activityClassName;
            // The part before the first '/': "Main/tracks" gives "Main". A name with no '/' or
            // starting with one is kept whole.
            playlist.ownerName = (name != null && name.indexOf('/') > 0) ? name.substring(0, name.indexOf('/')) : name;
            building = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isBuilding() {
            return building;
        }

        private void addFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the document.
                parser.setInput(in, null);
                AudioItem item = null;
                String text = "";
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // With or without namespace processing, "itunes:duration" reads the same here;
                    // a feed binding that namespace to another prefix is not matched.
                    String tag = (parser.getPrefix() != null) ? parser.getPrefix() + ":" + parser.getName() : parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // TEXT events are joined until the end tag, as one value can come in
                        // several pieces, such as text and CDATA.
                        text = "";
                        if ("item".equals(tag)) {
                            // Starts with an empty title; an item that ends with no enclosure url
                            // is dropped at its end tag.
                            item = new AudioItem(null, "", null, AudioItem.Type.REMOTE);
                        } else if (item != null && "enclosure".equals(tag)) {
                            item.url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        text = text.trim();
                        if ("item".equals(tag)) {
                            if (item.url != null) items.add(item);
                            item = null;
                        } else if ("title".equals(tag)) {
                            item.title = text;
                        } else if ("description".equals(tag)) {
                            item.description = text;
                        } else if ("pubDate".equals(tag)) {
                            item.pubDate = text;
                        } else if ("itunes:duration".equals(tag)) {
                            item.duration = parseDuration(text);
                        } else if ("itunes:episode".equals(tag)) {
                            item.episodeNumber = text;
                        } else if ("itunes:season".equals(tag)) {
                            item.season = text;
                        }
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                // Episodes read before the error stay in items, but build then returns null.
                failed = true;
            } finally {
                if (connection != null) connection.disconnect();
            }
        }

        /** Seconds, given as "SS", "MM:SS" or "HH:MM:SS"; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // "1:02:03" gives 1*3600 + 2*60 + 3 = 3723; an empty or non-numeric part gives 0.
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Writes a playlist and the time it was saved as JSON to the app's files, and reads it back.
     * Can be cancelled from another thread through its state.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the opened file was saved, in milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        private void setState(LoaderState newState) {
            synchronized (this) {
                // Once cancelled the state stays CANCELLED; a cancel is made by setting state
                // directly.
                if (state != LoaderState.CANCELLED) state = newState;
            }
        }

        /** Reads the file and its save time; read() then makes the playlist of it. */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.READING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException, leaving the state READING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops reading early; the truncated text then usually fails to parse
                // below and throws, with the state staying CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) bytes.write(buffer, 0, n);
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // savedAt is required; without it the file counts as unreadable.
                timestamp = json.getLong("savedAt");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        public Playlist read(Context context) throws IOException {
            // null until open() has read the file, or when cancelled.
            if (json == null || isCancelled()) return null;
            try {
                JSONObject p = json.getJSONObject("playlist");
                // optString with a null default gives null for absent keys; write() leaves null
                // fields out, so they read back as null.
                Playlist result = new Playlist(p.optString("id", null), p.optString("title", null));
                result.audioFolder = p.optString("audioFolder", result.audioFolder);
                // repeatMode, shuffleMode, items and each item's url and type are required; an
                // absent key or unknown enum name makes the file unreadable.
                result.repeatMode = RepeatMode.valueOf(p.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(p.getString("shuffleMode"));
                result.ownerClassName = p.optString("ownerClassName", null);
                result.ownerName = p.optString("ownerName", null);
                result.artist = p.optString("artist", null);
                result.genre = p.optString("genre", null);
                result.album = p.optString("album", null);
                result.artwork = p.optString("artwork", null);
                result.description = p.optString("description", null);
                result.imageUri = p.optString("imageUri", null);
                result.author = p.optString("author", null);
                result.link = p.optString("link", null);
                JSONArray items = p.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    // 0 when absent.
                    item.duration = o.optInt("duration");
                    item.episodeNumber = o.optString("episodeNumber", null);
                    item.season = o.optString("season", null);
                    item.pubDate = o.optString("pubDate", null);
                    result.items.add(item);
                }
                // The shuffle order is not saved, so a shuffled list gets a new order on each
                // read.
                if (result.shuffleMode == ShuffleMode.SHUFFLE) result.shuffle();
                // Restored without checking it against the track count.
                result.setCurrentIndex(p.optInt("currentIndex", -1));
                setState(LoaderState.DONE);
                // A cancel arriving after DONE still yields null.
                return isCancelled() ? null : result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor.
            setState(LoaderState.WRITING);
            try {
                // org.json drops a key put with a null value, so null fields are absent from the
                // file.
                JSONObject p = new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("audioFolder", playlist.audioFolder)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.getCurrentIndex())
                        .put("ownerClassName", playlist.ownerClassName).put("ownerName", playlist.ownerName)
                        .put("artist", playlist.artist).put("genre", playlist.genre)
                        .put("album", playlist.album).put("artwork", playlist.artwork)
                        .put("description", playlist.description).put("imageUri", playlist.imageUri)
                        .put("author", playlist.author).put("link", playlist.link);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year)
                            .put("duration", item.duration).put("episodeNumber", item.episodeNumber)
                            .put("season", item.season).put("pubDate", item.pubDate));
                }
                p.put("items", items);
                // savedAt is wall-clock milliseconds, read back as timestamp by open().
                byte[] data = new JSONObject().put("savedAt", System.currentTimeMillis()).put("playlist", p)
                        .toString().getBytes(StandardCharsets.UTF_8);
                // The text is built in full before the file is opened, so a JSON error leaves an
                // earlier file untouched; MODE_PRIVATE replaces its content.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unwritable playlist", e);
            }
        }
    }
}
