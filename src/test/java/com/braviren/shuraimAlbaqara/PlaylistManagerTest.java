/*
 * Drives the PlaylistManager service with its expand, load, save and cancel requests and checks
 * the broadcasts it sends, the last playlist it keeps, the status it persists and the files it
 * writes. Each test seeds files or a last playlist, registers recorders for the broadcast actions
 * it expects, runs the requests, then reads the recorded intents in arrival order.
 */
package com.braviren.shuraimAlbaqara;

import static com.braviren.shuraimAlbaqara.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class PlaylistManagerTest extends AppTestBase {
    private static final Class<PlaylistManager> MANAGER = PlaylistManager.class;
    /**
     * Every result action is this prefix plus an event name such as PLAYLIST_SAVED, so the record
     * calls must use the same form to catch them.
     */
    private static final String BROADCAST = getActionPrefix() + "broadcast.";

    /**
     * Explicit intent aimed at the manager class that carries only the action; callers add the
     * extras.
     */
    private Intent request(String action) {
        return new Intent(action, null, app, MANAGER);
    }

    /**
     * Points the expand action at the app's string arrays for track files, titles, descriptions
     * and types, and asks for the result to be saved under filename.
     */
    private Intent expandRequest(String filename) {
        return request(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * One-track playlist whose author and description let the load test check that these fields
     * survive a save and reload.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("albaqara", "Al-Baqara");
        playlist.author = "Shuraim";
        playlist.tracks.add(new Playlist.Track("part_1.mp3", "Part 1", "first", "audio"));
        return playlist;
    }

    @Test
    public void expandBuildsTracksFromTheAppArraysAndSaves() {
        // The seeded playlist has a title but no tracks; expanding keeps the title and fills the
        // tracks from the arrays.
        setLastPlaylist(new Playlist("albaqara", "Al-Baqara"));
        // Recorders are registered before run so neither broadcast is missed.
        List<Intent> results = record(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED");

        run(MANAGER, expandRequest("expanded.json"));

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", results.get(0).getAction());
        assertEquals(BROADCAST + "PLAYLIST_SAVED", results.get(1).getAction());
        String[] titles = app.getResources().getStringArray(R.array.playlist_track_titles);
        Playlist expanded = getLastPlaylist();
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("Al-Baqara", expanded.title);
        // The expanded playlist is the very object held in AudioService's static playlist field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception {
        // Written through PlaylistFile so the load reads the same format the manager saves.
        new Playlist.PlaylistFile(playlist()).save(app, "saved.json");
        List<Intent> loaded = record(BROADCAST + "PLAYLIST_LOADED");

        run(MANAGER, createLoadIntent(app, "saved.json"));

        assertEquals("albaqara", loaded.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist playlist = getLastPlaylist();
        assertEquals("Shuraim", playlist.author);
        assertEquals("part_1.mp3", playlist.tracks.get(0).file);
        assertEquals("first", playlist.tracks.get(0).description);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void missingStaleOrMalformedFilesAreNotLoaded() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "stale.json");
        AudioCacheMap.writeFile(app, "malformed.json", "not a playlist");
        List<Intent> notLoaded = record(BROADCAST + "PLAYLIST_NOT_LOADED");
        // Makes the stale file older than the 1 ms maximum age given below; without the sleep it
        // could still count as fresh.
        Thread.sleep(5);

        run(MANAGER, createLoadIntent(app, "absent.json"));
        run(MANAGER, createLoadIntent(app, "stale.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        run(MANAGER, createLoadIntent(app, "malformed.json"));

        assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.STALE.name(), notLoaded.get(1).getStringExtra(EXTRA_STATUS));
        // The malformed case is matched by its filename extra; its status is not checked.
        assertEquals("malformed.json", notLoaded.get(2).getStringExtra(EXTRA_FILENAME));
        assertNull(getLastPlaylist());
    }

    @Test
    public void saveWritesTheLastPlaylistAndNeedsAName() {
        setLastPlaylist(playlist());
        List<Intent> results = record(BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

        run(MANAGER, request(ACTION_SAVE).putExtra(EXTRA_FILENAME, "last.json"));
        // The same request without EXTRA_FILENAME writes nothing and yields an ERROR broadcast
        // with ERROR_SAVING status.
        run(MANAGER, request(ACTION_SAVE));

        assertEquals("last.json", results.get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(app.getFileStreamPath("last.json").exists());
        assertEquals(BROADCAST + "ERROR", results.get(1).getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), results.get(1).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(app, "cancelled.json");
        setLastPlaylist(playlist());
        List<Intent> errors = record(BROADCAST + "ERROR");
        // The cancel request is started first, as start id 1, so the load and expand started after
        // it as ids 2 and 3 both meet a cancelled manager.
        ServiceController<PlaylistManager> controller =
                Robolectric.buildService(MANAGER, request(ACTION_CANCEL)).create().startCommand(0, 1);

        controller.withIntent(createLoadIntent(app, "cancelled.json")).startCommand(0, 2);
        controller.withIntent(expandRequest("")).startCommand(0, 3);
        // The manager handles requests on its own worker looper, read from the private
        // mServiceLooper field; idling it runs the queued requests, then idling the main looper
        // delivers their broadcasts.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        idleMain();

        // One error per cancelled request, in the order they were started.
        assertEquals(2, errors.size());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), errors.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(1).getStringExtra(EXTRA_STATUS));
        // The persisted status holds the last cancellation.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }
}
