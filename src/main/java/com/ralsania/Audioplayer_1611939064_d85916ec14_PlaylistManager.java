/*
 * Runs playlist requests one at a time on a background worker: LOAD reads a file unless it is
 * older than a maximum age, EXPAND adds string-array resources to the current playlist and can
 * then save it, and SAVE writes the current playlist to a file. A successful load or expand
 * replaces the static currentPlaylist, which other classes read and set through the static
 * helpers. Each step records its status both in a field and under the "STATUS" key of a private
 * SharedPreferences file, so readStatus and the is...() helpers can poll progress without binding
 * to the service. Every outcome is reported by a local broadcast carrying the status name,
 * filename or playlist id. CANCEL is intercepted in onStartCommand, before queuing, so it can flag
 * the loader or expander of the request that is running.
 */
package com.ralsania;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611939064_d85916ec14_PlaylistManager extends IntentService {

    // Actions
    // Load a playlist from a file
    public static final String ACTION_LOAD = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.action.LOAD";
    // Expand the current playlist with the string arrays from the resources
    public static final String ACTION_EXPAND = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.action.EXPAND";
    // Save the currently loaded playlist
    public static final String ACTION_SAVE = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.action.SAVE";
    // Stop processing of actions
    public static final String ACTION_CANCEL = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.action.CANCEL";

    // Extras
    public static final String EXTRA_FILENAME = "com.ralsania.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ralsania.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ralsania.PlaylistManager.extra.STATUS";
    /**
     * Age limit in milliseconds; only a value above 0 turns the staleness check on in
     * loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ralsania.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ralsania.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralsania.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralsania.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralsania.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the saveAfterExpanding test
     * in onHandleIntent.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ralsania.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Name of the SharedPreferences file holding the status
    private static final String PREFERENCES_NAME = "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * broadcastError read it, the former on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by onStartCommand and never cleared here, so every later LOAD or EXPAND on the same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    static private Playlist currentPlaylist;

    // Constructor
    public Audioplayer_1611939064_d85916ec14_PlaylistManager() {
        super("Audioplayer_1611939064_d85916ec14_PlaylistManager");
    }

    /**
     * Prefix shared by the ACTION_ and BROADCAST_ names; the EXTRA_ names use a shorter prefix and
     * do not start with it.
     */
    public static String getActionPrefix() {
        return "com.ralsania.Audioplayer_1611939064_d85916ec14.PlaylistManager.";
    }


    // API for external classes:

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Only builds the intent; the caller must still start the service with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611939064_d85916ec14_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the staleness check
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Yields UNKNOWN when no status has ever been written, since the "STATUS" key is absent.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusText = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            thisStatus = Enum.valueOf(PlaylistStatus.class, statusText);
        }
        return thisStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus thisStatus = readStatus(context);
        return thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus thisStatus = readStatus(context);
        return thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING;
    }


    // Internal methods:

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every branch of onHandleIntent can
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel if currently saving a file! In this case let the file finish saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader is also created by savePlaylist, and the SAVING check above keeps a save
            // running.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing to handle, so no status is written and no broadcast is sent.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the default age from AudioplayerPlaylistManager applies;
            // createLoadIntent always puts 0, which turns the check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AudioplayerPlaylistManager.DEFAULT_MAXIMUM_AGE);
            // A missing or empty name gives ERROR_LOADING; broadcastError leaves out the filename
            // extra when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // The expander field survives earlier EXPAND requests, so an expander cancelled before
            // this load also makes it report CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so that receivers calling getCurrentPlaylist
                    // get the new playlist.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else {
                // Carries the status that loadPlaylist left, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Reads the shared static once so that the whole expansion works on one playlist.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            String playlistId = sourcePlaylist.id;

            // All four ids must be supplied: 0 is not a valid resource id, and getStringArray
            // would throw Resources.NotFoundException, which is not caught here.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test; for example, with no filename and the flag true,
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // These assignments share the source playlist's arrays and settings by
                        // reference; expand then gets the resource arrays on top of them.
                        expander.files = sourcePlaylist.files;
                        expander.titles = sourcePlaylist.titles;
                        expander.descriptions = sourcePlaylist.descriptions;
                        expander.trackTypes = sourcePlaylist.trackTypes;
                        expander.description = sourcePlaylist.description;
                        expander.category = sourcePlaylist.category;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.options = sourcePlaylist.options;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked first, so an expansion cancelled part-way is reported as
            // CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist before it becomes currentPlaylist.
                AudioService.onPlaylistExpanded(playlist);

                // On success, send broadcast
                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(resultIntent);
                }

                // Runs after the EXPANDED broadcast; savePlaylist moves the status on to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled, and records the
     * reason in status; it returns a playlist only after reading it, with status FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Age is measured from the time taken before open(). A negative age, meaning
                    // a modification time in the future, is also stale. Example: max 86400000, age
                    // 90000000 gives STALE, and nothing is read.
                    long playlistAgeMillisecs = now - loader.timestamp;

                    // Don't load if it's time to refresh the playlist
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        // The playlist is still null here, so the caller sends
                        // BROADCAST_PLAYLIST_NOT_LOADED with status STALE.
                        return playlist;
                    }

                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent makes it
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of it; otherwise NOT_FOUND would never be set.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * On any failure this reports ERROR_SAVING with an error broadcast; on success it reports
     * SAVED and broadcasts BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        boolean saveError = true;

        // Instantiate PlaylistLoader and use it to save the playlist.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {

            // Save the file
            loader.save(this, filename);
            saveError = false;
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // saveError stays true only when save threw an IOException.
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes before returning, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    /**
     * Keeps the field, used in broadcasts and by onDestroy, in step with the stored copy that the
     * static helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * The filename and playlist id extras are added only when they are not null; the status is
     * always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
