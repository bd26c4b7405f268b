package com.velvino.lguklaprojectoffln;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A section's tracks with the order they play in. The current index is a position in the list
 * (the row a screen shows); with ShuffleMode.SHUFFLE the tracks play in the order shuffle() drew.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistSource
    {
        AUTOMATIC
    }

    /** MANUAL: the user asked for the next track; COMPLETED: the playing track came to its end. */
    public enum AdvanceReason
    {
        MANUAL, COMPLETED
    }

    private static Random random = new Random();

    // The header: what a playlist carries besides its tracks. The builder has the same fields.
    public String id;
    public String name;
    public String folder;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String url;
    public String language;
    public String version;
    public String created;
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state while this playlist is the one in AudioService, for the list rows. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Positions of the items in the order they play with SHUFFLE. */
    private List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    Playlist()
    {
    }

    /** Starts a new shuffle sequence, so that lists shuffled from here on don't repeat earlier draws. */
    public static void prepare()
    {
        random = new Random();
    }

    /** Whether a section's data holds a playlist file, which only expanding turns into tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST)
                return true;
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).matches(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.eq(items.get(i).uri, uri))
                return i;
        return -1;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index out of range leaves the current one as it is. */
    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** Draws a new play order; the current track stays first so that it keeps playing. */
    public void shuffle()
    {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                order.add(i);
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex))
            order.add(0, currentIndex);
    }

    private List<Integer> playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size())
            return order;
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        return sequence;
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK plays again; past
     * the last track ALL_TRACKS starts over (drawing a new order when shuffled) and OFF stops.
     * Returns false when there is nothing more to play.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (items.isEmpty())
            return false;
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> sequence = playOrder();
        int at = sequence.indexOf(currentIndex);
        if (at + 1 < sequence.size())
        {
            currentIndex = sequence.get(at + 1);
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS)
            return false;
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            currentIndex = -1;
            shuffle();
        }
        currentIndex = playOrder().get(0);
        return true;
    }

    /** Moves to the previous track in play order; before the first one only ALL_TRACKS wraps round. */
    public boolean previous()
    {
        List<Integer> sequence = playOrder();
        int at = sequence.indexOf(currentIndex);
        if (at > 0)
            currentIndex = sequence.get(at - 1);
        else if (repeatMode == RepeatMode.ALL_TRACKS && !sequence.isEmpty())
            currentIndex = sequence.get(sequence.size() - 1);
        else
            return false;
        return true;
    }

    /** The same playlist: the same id, whatever its tracks are now. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && AudioItem.eq(id, other.id);
    }

    /** The same playlist with the same tracks in the same list and play order. */
    public boolean isEqualTo(Object other)
    {
        if (other == this)
            return true;
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || !hasSameOrder((Playlist) other))
            return false;
        Playlist p = (Playlist) other;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).matches(p.items.get(i)))
                return false;
        return true;
    }

    /** The same tracks play in the same order in both. */
    public boolean hasSameOrder(Playlist other)
    {
        if (other == null || other.size() != size())
            return false;
        List<Integer> mine = playOrder(), theirs = other.playOrder();
        for (int i = 0; i < mine.size(); i++)
            if (!items.get(mine.get(i)).matches(other.items.get(theirs.get(i))))
                return false;
        return true;
    }

    /**
     * Builds a playlist from a section's four arrays: files, titles, descriptions and track types.
     * A track whose type is "playlist" names an m3u or pls file at a URL; build() fetches it and
     * puts the tracks it lists in its place. cancel() stops a build between tracks.
     */
    public static class PlaylistBuilder
    {
        enum State
        {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public String id;
        public String name;
        public String folder;
        public String description;
        public String author;
        public String category;
        public String imageUrl;
        public String url;
        public String language;
        public String version;
        public String created;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /** The arrays run in parallel; a title, description or type that is missing counts as empty. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            for (int i = 0; i < files.length; i++)
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.fromWord(at(trackTypes, i))));
            return this;
        }

        private static String at(String[] a, int i)
        {
            return a != null && i < a.length ? a[i] : "";
        }

        /** Null when cancelled or when a playlist file can't be fetched or read. */
        public Playlist build()
        {
            synchronized (this)
            {
                if (state == State.CANCELLED)
                    return null;
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist();
            try
            {
                for (Field f : PlaylistBuilder.class.getFields())
                    Playlist.class.getField(f.getName()).set(playlist, f.get(this));
                for (AudioItem track : tracks)
                {
                    if (state == State.CANCELLED)
                        return null;
                    if (track.type == AudioItem.TrackType.PLAYLIST)
                        expandTrack(track, playlist.items);
                    else
                        playlist.items.add(track);
                }
            }
            catch (IOException | ReflectiveOperationException e)
            {
                e.printStackTrace();
                state = State.FINISHED;
                return null;
            }
            if (state == State.CANCELLED)
                return null;
            state = State.FINISHED;
            if (!playlist.items.isEmpty())
                playlist.currentIndex = 0;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /** Adds the tracks that the m3u or pls file at the track's URL lists, in its place. */
        private void expandTrack(AudioItem track, List<AudioItem> into) throws IOException
        {
            URL base = new URL(track.uri);
            InputStream in = base.openStream();
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                List<String[]> entries = new ArrayList<String[]>(); // uri, title, length
                String title = null, length = null, line;
                boolean pls = false;
                while ((line = reader.readLine()) != null && state != State.CANCELLED)
                {
                    line = line.trim();
                    pls |= line.equalsIgnoreCase("[playlist]");
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        length = comma > 0 ? line.substring(8, comma) : line.substring(8);
                        title = comma > 0 ? line.substring(comma + 1) : null;
                    }
                    else if (key.matches("(file|title|length)\\d+"))
                    {
                        int n = Integer.parseInt(key.replaceAll("\\D", ""));
                        while (entries.size() < n)
                            entries.add(new String[3]);
                        entries.get(n - 1)["ftl".indexOf(key.charAt(0))] = line.substring(eq + 1);
                    }
                    else if (!pls && !line.isEmpty() && !line.startsWith("#"))
                    {
                        entries.add(new String[]{line, title, length});
                        title = length = null;
                    }
                }
                for (String[] e : entries)
                {
                    if (e[0] == null)
                        continue;
                    boolean live = e[2] != null && e[2].trim().startsWith("-");
                    AudioItem item = new AudioItem(new URL(base, e[0]).toString(),
                            e[1] != null && !e[1].isEmpty() ? e[1] : track.title, track.description,
                            live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE);
                    into.add(item);
                }
            }
            finally
            {
                in.close();
            }
        }

        public synchronized void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist to a file in the app's storage and loads it back, with the time it was saved.
     * Setting state to CANCELLED stops a load before its playlist is taken.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it can't be read. */
        public void load(Context context, String filename) throws IOException
        {
            if (!begin(LoaderState.LOADING))
                return;
            try
            {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    for (String line; (line = reader.readLine()) != null; )
                        text.append(line).append('\n');
                }
                finally
                {
                    in.close();
                }
                JSONObject json = new JSONObject(text.toString());
                Playlist p = new Playlist();
                for (Field f : Playlist.class.getFields())
                    if (json.has(f.getName()))
                    {
                        String v = json.getString(f.getName());
                        f.set(p, f.getType().isEnum() ? Enum.valueOf((Class) f.getType(), v) : v);
                    }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri"), o.optString("title"),
                            o.optString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    p.items.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++)
                    p.order.add(order.getInt(i));
                p.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                playlist = p;
                finish();
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
            catch (JSONException | ReflectiveOperationException | IllegalArgumentException e)
            {
                fail();
                throw new IOException("unreadable playlist file " + filename, e);
            }
        }

        /** The playlist that load read, or null when it failed or was cancelled. */
        public Playlist getPlaylist(Context context)
        {
            return state == LoaderState.FINISHED ? playlist : null;
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String filename) throws IOException
        {
            if (!begin(LoaderState.SAVING))
                return;
            try
            {
                JSONObject json = new JSONObject();
                for (Field f : Playlist.class.getFields())
                    if (f.get(playlist) != null)
                        json.put(f.getName(), String.valueOf(f.get(playlist)));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                json.put("items", items).put("order", new JSONArray(playlist.order))
                        .put("currentIndex", playlist.currentIndex);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally
                {
                    out.close();
                }
                finish();
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
            catch (JSONException | ReflectiveOperationException e)
            {
                fail();
                throw new IOException(e);
            }
        }

        private synchronized boolean begin(LoaderState next)
        {
            if (state == LoaderState.CANCELLED)
                return false;
            state = next;
            return true;
        }

        private synchronized void finish()
        {
            if (state != LoaderState.CANCELLED)
                state = LoaderState.FINISHED;
        }

        private synchronized void fail()
        {
            if (state != LoaderState.CANCELLED)
                state = LoaderState.FAILED;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }
    }
}
