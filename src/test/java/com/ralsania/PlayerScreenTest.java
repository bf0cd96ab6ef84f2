/*
 * Drives AudioplayerActivity under Robolectric, with Device running its services and background
 * work. start binds AudioCacheService before building the activity and then settles, so the
 * playlist is loaded or expanded by the time the test looks. The static tracks helper installs a
 * playlist of given locations before start, which the activity then shows in place of the bundled
 * tracks. The cases cover the first and a later start, how a tap picks what to play, the errors a
 * tap can show, the long-press info dialog, the settings checkbox and the grid's span count.
 */
package com.ralsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The location of the second bundled track, as the tap on position 1 below shows when it plays
     * this location's cache path.
     */
    private static final String REMOTE = "https://example.com/audio/harbour-walk.mp3";
    private final Device device = new Device();

    private AudioplayerActivity start() {
        // Bound first, so the activity's bindService call connects to the instance Device runs.
        device.bind(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        device.settle();
        return activity;
    }

    private static RecyclerView tracks(AudioplayerActivity activity) {
        return activity.findViewById(R.id.tracks);
    }

    /**
     * Each title is reused as the track's description and type, so the four arrays have equal
     * lengths and stay aligned.
     */
    private static void tracks(String... locations) {
        String[] titles = new String[locations.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "Track " + i;
        }
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "Mine")
            .expand(locations, titles, titles, titles).build());
    }

    private String played() {
        // Reads the private MediaPlayer field from the AudioService instance that Device runs,
        // then takes the data source its shadow recorded.
        MediaPlayer player = ReflectionHelpers.getField(device.service(AudioService.class), "player");
        return shadowOf(player).getDataSource().toString();
    }

    /**
     * Returns the status text once the click and everything it set off have settled.
     */
    private String tap(AudioplayerActivity activity, int position) {
        tracks(activity).getChildAt(position).performClick();
        device.settle();
        return activity.status.getText().toString();
    }

    private String longPress(AudioplayerActivity activity, int position) {
        tracks(activity).getChildAt(position).performLongClick();
        device.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so a caller can tell a toast from a
        // dialog.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    @Test
    public void firstStartExpandsTheBundledTracksAndSavesThemAndTheNextStartLoadsThem() {
        AudioplayerActivity activity = start();
        // The first start expands three bundled tracks, saves them, and reports the stored status
        // as SAVED.
        assertEquals(3, tracks(activity).getAdapter().getItemCount());
        assertTrue(tracks(activity).getLayoutManager() instanceof ColumnGridLayoutManager);
        assertEquals("First Light", ((TextView) tracks(activity).getChildAt(0)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStoredStatus(activity));
        assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

        // Clearing the in-memory playlist makes the next start read the saved file, which it
        // reports as FRESH.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        activity = start();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStoredStatus(activity));
        assertEquals(3, tracks(activity).getAdapter().getItemCount());
    }

    @Test
    public void tappingATrackPlaysItsCachedFileElseItsLocation() {
        AudioplayerActivity activity = start();
        // Marking REMOTE as available means the cache now holds it.
        device.service(AudioCacheService.class).setAvailable(REMOTE, true);
        assertEquals("Playing: First Light", tap(activity, 0));
        // The first track is not cached, so its own URL is played. The second is cached, so the
        // cache's file path is played instead.
        assertEquals(DataSource.toDataSource("https://example.com/audio/first-light.mp3").toString(), played());
        assertEquals("Playing: Harbour Walk", tap(activity, 1));
        assertEquals(DataSource.toDataSource(activity.audioCache.getFilePath(REMOTE)).toString(), played());
    }

    @Test
    public void aTrackWithNoUsableLocationOrNoNetworkShowsTheError() {
        // An empty string is neither a URL nor an existing file, and /nowhere.mp3 doesn't exist,
        // so both give no_usable_location. REMOTE is not cached here, so it depends on the
        // network.
        tracks("", new File("/nowhere.mp3").getPath(), REMOTE);
        AudioplayerActivity activity = start();
        assertEquals(activity.getString(R.string.no_usable_location), tap(activity, 0));
        assertEquals(activity.getString(R.string.no_usable_location), tap(activity, 1));
        // With no active network info, isNetworkAvailable returns false, so the uncached remote
        // track fails with no_network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(activity.getString(R.string.no_network), tap(activity, 2));
    }

    @Test
    public void longPressShowsTheTrackInfoOfALocalFileElseTitleAndLocation() throws Exception {
        File local = new File(device.app.getFilesDir(), "local.mp3");
        File broken = new File(device.app.getFilesDir(), "broken.mp3");
        local.createNewFile();
        broken.createNewFile();
        // The local file has all three tags, while the broken file's data source throws when it is
        // read.
        ShadowMediaMetadataRetriever.addMetadata(local.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(local.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(local.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());
        tracks(local.getPath(), REMOTE, broken.getPath());
        AudioplayerActivity activity = start();

        // A local file lists its tags between title and location. The remote track shows only its
        // title and location.
        assertEquals("Title: Track 0\nArtist: Ann\nAlbum: Blue\nGenre: Jazz\nLocation: " + local.getPath(), longPress(activity, 0));
        assertEquals("Title: Track 1\nLocation: " + REMOTE, longPress(activity, 1));
        assertTrue(activity.trackInfoAvailable);
        longPress(activity, 2);
        // A file whose tags can't be read gets a toast instead of a dialog.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsShowTheWrappingAdaptiveColumnsCheckbox() {
        AudioplayerActivity activity = start();
        // Clicks the menu item with id 1, which starts the settings activity. That intent is then
        // used to build SettingsActivity.
        shadowOf(activity).clickMenuItem(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
            .findFragmentById(android.R.id.content);
        assertTrue(fragment.findPreference("adaptive_columns") instanceof CustomCheckboxPreference);
        ViewGroup row = (ViewGroup) fragment.getListView().getChildAt(0);
        // A title that is not single-line can wrap onto more lines.
        assertFalse(((TextView) row.findViewById(android.R.id.title)).isSingleLine());

        // The setting defaults to true, and a click on its row turns it off.
        assertTrue(ScreenUtils.useAdaptiveColumns(settings));
        row.performClick();
        assertFalse(ScreenUtils.useAdaptiveColumns(settings));
    }

    @Test
    public void gridPicksTheSpanCountClosestToTheOptimalColumnWidthWhenAdaptive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] spans = new int[2];
        for (int i = 0; i < 2; i++) {
            // The first pass has adaptive columns on and the second has them off.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("adaptive_columns", i == 0).commit();
            RecyclerView view = new RecyclerView(activity);
            ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
            view.setLayoutManager(manager);
            // Twice the screen's width: the optimal column is half the screen, so 4 columns.
            activity.setContentView(view, new ViewGroup.LayoutParams(2 * ScreenUtils.getScreenWidth(activity), 100));
            ShadowLooper.idleMainLooper();
            spans[i] = manager.getSpanCount();
        }
        assertEquals(4, spans[0]);
        // With adaptive columns off, the span count stays at the 2 given to the constructor.
        assertEquals(2, spans[1]);
    }
}
