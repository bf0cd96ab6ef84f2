/*
 * Exercises the playlist manager services under Robolectric by starting them with intents and
 * checking the local broadcasts they send back, the playlist they leave as current and the one
 * AudioService holds. setUp registers one receiver for both managers' reply actions, collecting
 * every reply into broadcasts. run clears that list, starts a request, settles the device and
 * returns the last reply, so each check sees only the replies to its own request. Helper playlists
 * reuse one array for files, titles, descriptions and track types, and are saved to app files
 * before the loads that read them.
 */
package com.ralsania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Start of both request actions (followed by "action.") and reply actions (followed by
     * "broadcast."); status strips the reply form.
     */
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * Its app is the context for files, services, preferences and broadcasts in every test.
     */
    private final Device device = new Device();
    /**
     * Filled by the receiver registered in setUp and emptied at the start of each run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Both managers' five reply names are registered, e.g. PREFIX + "broadcast.ERROR", so
        // tests of either manager can read their replies.
        for (String prefix : new String[] { PREFIX, Audioplayer_1611939064_d85916ec14_PlaylistManager.getActionPrefix() }) {
            for (String name : new String[] { "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" }) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent carrying categories matches only if the filter lists them all, so DEFAULT is
        // added for replies that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The same files array is passed four times, so for "a.mp3" the track's file, title,
     * description and type are all "a.mp3"; that is why expanded titles start with the file names.
     */
    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Morning");
        expander.description = "Songs";
        return expander.expand(files, files, files, files).build();
    }

    private void save(Playlist playlist, String filename) throws Exception {
        new Playlist.PlaylistLoader(playlist).save(device.app, filename);
    }

    /**
     * For example, request("LOAD", "x.json") gives action PREFIX + "action.LOAD" with
     * EXTRA_FILENAME "x.json", addressed to AudioplayerPlaylistManager by class.
     */
    private Intent request(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, device.app, AudioplayerPlaylistManager.class)
            .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * The four array resources are expected to supply the three bundled tracks checked in
     * assertExpandedWhole.
     */
    private Intent expandRequest(Intent request) {
        return request.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    /**
     * Returns the last reply; if none arrived, get(-1) throws IndexOutOfBoundsException and the
     * test fails there.
     */
    private Intent run(Intent request) {
        broadcasts.clear();
        device.app.startService(request);
        device.settle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * For example, a PLAYLIST_NOT_LOADED reply with status STALE gives "PLAYLIST_NOT_LOADED
     * STALE"; a missing status is concatenated as "null".
     */
    private static String status(Intent broadcast) {
        return broadcast.getAction().replace(PREFIX + "broadcast.", "") + " "
            + broadcast.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void loadAnnouncesTheSavedPlaylist() throws Exception {
        save(playlist("p1", "a.mp3"), "list.json");
        Intent loaded = run(AudioplayerPlaylistManager.createLoadIntent(device.app, "list.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID));
        assertArrayEquals(new String[] { "a.mp3" }, AudioplayerPlaylistManager.getCurrentPlaylist().files);
        // The loaded playlist must be the very object in AudioService's static playlist field,
        // read by reflection.
        assertSame(AudioplayerPlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    }

    @Test
    public void loadReportsAStaleMissingBrokenOrUnnamedFile() throws Exception {
        save(playlist("p1", "a.mp3"), "old.json");
        // Backdating the file by twice the maximum age makes it older than the limit, so the load
        // reports STALE instead of loading.
        device.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * AudioplayerPlaylistManager.DEFAULT_MAXIMUM_AGE);
        assertEquals("PLAYLIST_NOT_LOADED STALE", status(run(request("LOAD", "old.json"))));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", status(run(request("LOAD", "none.json"))));
        // An unterminated array cannot be parsed as a playlist, which yields ERROR_LOADING rather
        // than NOT_FOUND.
        Files.write(device.app.getFileStreamPath("broken.json").toPath(), "[".getBytes());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", status(run(request("LOAD", "broken.json"))));
        // An empty filename is answered with a general ERROR reply, not PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", status(run(request("LOAD", ""))));
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    /** The current playlist's own 2 tracks and description, then the 3 bundled tracks, in the current and the saved playlist; AudioService holds the expanded one. */
    private void assertExpandedWhole(Playlist expanded, String filename) throws Exception {
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(device.app, filename);
        for (Playlist playlist : new Playlist[] { expanded, loader.read(device.app) }) {
            assertEquals(List.of("p1", "Songs"), List.of(playlist.id, playlist.description));
            assertArrayEquals(new String[] { "a.mp3", "b.mp3", "First Light", "Harbour Walk", "Night Train" }, playlist.titles);
            assertEquals(5, playlist.files.length);
        }
    }

    @Test
    public void expandAddsTheTracksOfTheResourcesAndSaves() throws Exception {
        // With no current playlist set yet, expanding has nothing to add to and fails.
        assertEquals("ERROR ERROR_EXPANDING", status(run(expandRequest(request("EXPAND", "list.json")))));

        AudioplayerPlaylistManager.setCurrentPlaylist(playlist("p1", "a.mp3", "b.mp3"));
        // Saving after expanding sends two replies, EXPANDED then SAVED, so both are read from
        // broadcasts by index rather than from run's result.
        run(expandRequest(request("EXPAND", "list.json")).putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), List.of(status(broadcasts.get(0)), status(broadcasts.get(1))));
        assertExpandedWhole(AudioplayerPlaylistManager.getCurrentPlaylist(), "list.json");
    }

    @Test
    public void savedPlaylistIsReadBackWhole() throws Exception {
        Playlist playlist = playlist("p2", "a.mp3", "b.mp3");
        playlist.category = "Jazz";
        playlist.artwork = "cover.png";
        playlist.options = "shuffle";
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED null", status(run(request("SAVE", "saved.json"))));

        // Clearing the current playlist makes the next load produce a fresh object read from
        // saved.json.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        run(AudioplayerPlaylistManager.createLoadIntent(device.app, "saved.json"));
        Playlist read = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(List.of("p2", "Morning", "Songs", "Jazz", "cover.png", "shuffle"),
            List.of(read.id, read.name, read.description, read.category, read.artwork, read.options));
        // The helper filled all four track arrays with the same files, so each must come back as
        // the two file names.
        for (String[] tracks : new String[][] { read.files, read.titles, read.descriptions, read.trackTypes }) {
            assertArrayEquals(new String[] { "a.mp3", "b.mp3" }, tracks);
        }
    }

    @Test
    public void cancelEndsTheLoadThatFollowsInTheSameService() throws Exception {
        save(playlist("p1", "a.mp3"), "list.json");
        // The cancel request is started without settling, so it is queued ahead of the load that
        // run starts.
        device.app.startService(request("CANCEL", null));
        assertEquals("ERROR CANCELLED_LOADING", status(run(AudioplayerPlaylistManager.createLoadIntent(device.app, "list.json"))));
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // With nothing stored yet the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.getStoredStatus(device.app));
        String[] statuses = { "LOADING", "EXPANDING", "SAVING", "FRESH" };
        // Each row is isLoading, isExpanding and isSaving for the matching stored status;
        // EXPANDING reports all three true and FRESH none.
        String[] expected = { "true false false", "true true true", "false false true", "false false false" };
        for (int i = 0; i < statuses.length; i++) {
            // Writes the status straight into the private preferences under key "STATUS", which
            // the status queries read back.
            device.app.getSharedPreferences("com.ralsania.Audioplayer_1611938917_ec2326a9a6.PlaylistManager", 0)
                .edit().putString("STATUS", statuses[i]).commit();
            // The status name is the failure message, so a failing row names itself.
            assertEquals(statuses[i], expected[i], AudioplayerPlaylistManager.isLoading(device.app) + " "
                + AudioplayerPlaylistManager.isExpanding(device.app) + " " + AudioplayerPlaylistManager.isSaving(device.app));
        }
    }

    @Test
    public void audioServicePlaysInTheForegroundUntilTheTrackEnds() throws Exception {
        save(playlist("p1", "a.mp3"), "list.json");
        run(AudioplayerPlaylistManager.createLoadIntent(device.app, "list.json"));
        // The path points at a.mp3 in the app's files directory and the title extra becomes the
        // notification title.
        device.app.startService(new Intent(AudioService.ACTION_PLAY, null, device.app, AudioService.class)
            .putExtra("com.ralsania.extra.PATH", new File(device.app.getFilesDir(), "a.mp3").getPath())
            .putExtra("com.ralsania.extra.TITLE", "Track A"));
        device.settle();
        AudioService service = device.service(AudioService.class);
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        assertTrue(player.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track A", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the loaded playlist's name, set by the playlist helper.
        assertEquals("Morning", notification.extras.getString(Notification.EXTRA_TEXT));

        // After device.play(1500) the track is expected to have ended, stopping the foreground
        // state and the service itself.
        device.play(1500);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(player.isPlaying());
    }

    @Test
    public void secondManagerLoadsAndExpandsThroughTheSamePlaylist() throws Exception {
        save(playlist("p1", "a.mp3", "b.mp3"), "list.json");
        // Its replies are captured because setUp registered this manager's prefix as well.
        run(Audioplayer_1611939064_d85916ec14_PlaylistManager.createLoadIntent(device.app, "list.json"));
        assertEquals("p1", Audioplayer_1611939064_d85916ec14_PlaylistManager.getCurrentPlaylist().id);

        // The second manager's expand action is sent with the first manager's extra keys, which it
        // is expected to read.
        run(expandRequest(new Intent(Audioplayer_1611939064_d85916ec14_PlaylistManager.ACTION_EXPAND, null,
            device.app, Audioplayer_1611939064_d85916ec14_PlaylistManager.class))
            .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "expanded.json")
            .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertExpandedWhole(Audioplayer_1611939064_d85916ec14_PlaylistManager.getCurrentPlaylist(), "expanded.json");
    }
}
