/*
 * Holds a playlist's fields and tracks, plus two workers that produce a playlist. PlaylistFile
 * loads and saves a playlist as a JSON object with a timestamp and a tracks array, using the
 * AudioCacheMap file helpers; PlaylistExpander builds one from parallel arrays. Each worker keeps
 * a volatile state that another thread may set to CANCELLED. Both check that state while they
 * work, so a cancelled run stops early and never reaches FINISHED.
 */
package com.braviren.shuraimAlbaqara;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile reads and writes it as JSON in the app's files folder;
 * PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String artwork;
    String author;
    String options;
    /**
     * The list reference is final but the list itself is mutable; the loader and the expander add
     * to it directly.
     */
    final List<Track> tracks = new ArrayList<>();

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist a loaded file holds.
     */
    Playlist(PlaylistFile file, Context context) {
        // Copies the loaded fields; the track list receives the same Track objects, whose fields
        // are final.
        this(file.playlist.id, file.playlist.title);
        description = file.playlist.description;
        artwork = file.playlist.artwork;
        author = file.playlist.author;
        options = file.playlist.options;
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * A playlist file of the app's files folder, stamped with the time of its save. Setting state
     * to CANCELLED from another thread stops a load.
     */
    static class PlaylistFile {
        enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because PlaylistManager writes CANCELLED from the main thread while load runs
         * on the worker thread.
         */
        volatile FileState state = FileState.PENDING;
        /**
         * Milliseconds since the epoch, set by save and read back by load; 0 when the file has
         * none.
         */
        long timestamp;
        Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file; a file that is not a playlist ends
         * FAILED.
         */
        void load(Context context, String name) throws IOException {
            // A file cancelled before loading starts stays CANCELLED and nothing is read.
            if (isCancelled()) { return; }
            state = FileState.RUNNING;
            // A missing or unreadable file throws here, leaving state RUNNING.
            String text = AudioCacheMap.readFile(context, name);
            try {
                JSONObject json = new JSONObject(text);
                // "tracks" is the only required key; the other fields read as "" when they are
                // missing.
                JSONArray tracks = json.getJSONArray("tracks");
                Playlist loaded = new Playlist(json.optString("id"), json.optString("title"));
                loaded.description = json.optString("description");
                loaded.artwork = json.optString("artwork");
                loaded.author = json.optString("author");
                loaded.options = json.optString("options");
                // Cancellation stops adding tracks; the partial playlist is still assigned below,
                // but state stays CANCELLED.
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.optLong("timestamp");
                playlist = loaded;
                // A load cancelled during the loop does not become FINISHED, so callers check
                // isCancelled rather than relying on playlist being set.
                if (!isCancelled()) { state = FileState.FINISHED; }
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        void save(Context context, String name) throws IOException {
            state = FileState.RUNNING;
            // Stamped before writing so the file carries its save time, which loadPlaylist
            // measures the file's age against.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("author", playlist.author)
                        .put("options", playlist.options)
                        .put("tracks", tracks);
                // An IOException from the write passes straight out, leaving state RUNNING.
                AudioCacheMap.writeFile(context, name, json.toString());
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            state = FileState.FINISHED;
        }
    }

    /**
     * Builds a playlist of the given id and title from arrays of track files, titles, descriptions
     * and types that go index by index; cancel() stops it.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile for the same reason as PlaylistFile.state: cancel comes from the main thread.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        String description;
        String artwork;
        String author;
        String options;
        private final Playlist playlist;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * One track for each file; a title, description or type missing at its index is "".
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descrs, String[] types) {
            // A cancelled expander stays CANCELLED, and the loop below then adds nothing.
            if (state == ExpanderState.PENDING) { state = ExpanderState.RUNNING; }
            // The files array sets the track count; for example, 3 files and 5 titles give 3
            // tracks, and the extra titles are ignored.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descrs, i), at(types, i)));
            }
            return this;
        }

        /**
         * Copies the optional fields set on the expander into the playlist, and returns the
         * playlist even when the expander was cancelled.
         */
        Playlist build() {
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.options = options;
            if (!isCancelled()) { state = ExpanderState.FINISHED; }
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private static String at(String[] values, int index) {
            // For example, a titles array of length 2 gives "" for index 3.
            return index < values.length ? values[index] : "";
        }
    }
}
