/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It tracks
 * progress as a PlaylistStatus, kept both in a volatile field and in private SharedPreferences,
 * and announces outcomes through local broadcasts. onHandleIntent dispatches ACTION_LOAD,
 * ACTION_EXPAND and ACTION_SAVE: loading goes through loadPlaylist and a PlaylistLoader, expansion
 * adds string-array resources through a PlaylistExpander, and saving writes the static
 * currentPlaylist. ACTION_CANCEL is handled in onStartCommand on the main thread, which sets the
 * cancelled flag and cancels any active loader or expander; the worker checks these flags after
 * loading and during expansion. Static helpers read the stored status so other components can tell
 * what work is under way.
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

public class AudioplayerPlaylistManager extends IntentService {
	
	/**
	 * Name of the preferences file that holds the stored status. Every action and broadcast string
	 * is built from it, so changing it renames all of them.
	 */
	private final static String PREFS_NAMESPACE = "com.ralsania.Audioplayer_1611938917_ec2326a9a6.PlaylistManager";
	private final static String ACTION_PREFIX = PREFS_NAMESPACE + ".";
	/**
	 * Extras use their own prefix rather than the preferences-based one used by actions and
	 * broadcasts.
	 */
	private final static String EXTRA_PREFIX = "com.ralsania.PlaylistManager.extra.";
	/**
	 * Gives callers the prefix shared by every ACTION_ and BROADCAST_ string.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_MAX_AGE_IN_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. onHandleIntent uses it when a
	 * load intent carries no max-age extra.
	 */
	public final static long DEFAULT_MAXIMUM_AGE = 1000 * 60 * 60 * 24;
	
	/**
	 * Preference key under which setStatus stores the status enum's name.
	 */
	private final static String KEY_STATUS = "STATUS";
	
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. It holds the most recent loader, whether that loader is loading or saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by ACTION_CANCEL on the main thread. The worker checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Current status, also used as the EXTRA_STATUS value in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single intent and is reachable from the static accessors.
	 * ACTION_EXPAND and ACTION_SAVE work on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;	
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so the status is persisted before the
	 * worker moves on and getStoredStatus sees it.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAMESPACE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

    @Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels anything still running or
				// pending.
				stopSelf();
	        }
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	public AudioplayerPlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audioplayer_1611938917_ec2326a9a6_PlaylistManager");
    }
	
	/**
	 * A max age of 0 tells loadPlaylist to skip the age check, so the file is accepted however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_IN_MS, 0L);
		return load;
	}
    
	/**
	 * Attempts to load a playlist from local storage, checking that it is not 
	 * older than the maximum age.
	 * 
	 * @param filename the filename of the playlist
	 * @param maxAgeInMilliseconds the maximum age of the playlist in milliseconds
	 * @return a Playlist object loaded from disk, or null
	 */
	@SuppressWarnings("resource")
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before open, so the age is measured from when the load
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				// When the loader is cancelled but has not failed, no status is set and the result
				// stays null. onHandleIntent then sees the cancellation and reports
				// CANCELLED_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit, so the status is STALE and the result stays
					// null. A negative age, meaning a timestamp in the future, is also STALE
					// whenever a limit applies.
					long age = now - playlistLoader.timestamp;

					// check if we don't have a maximum age or if the playlist isn't too old
					if (maxAgeInMilliseconds <= 0 || (age >= 0 && age <= maxAgeInMilliseconds)) {
						result = playlistLoader.read(this);
 						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
	      		e.printStackTrace();
	      		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		return result;
	}

	/**
	 * Attempts to save the Playlist provided to disk, but does not modify
	 * the Playlist itself in any way
	 *
	 * @param playlist the currently active Playlist
	 * @param filename the filename of the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as an error broadcast rather
		// than thrown.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Assigning the field makes this loader the one onDestroy sees; because the status is
		// SAVING, onDestroy does not cancel it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
	      		e.printStackTrace();
	      		setStatus(PlaylistStatus.ERROR_SAVING);
	      		broadcastError(filename, null);
	    	}
		}
	}
    
    /**
     * Every change updates both the field, used for broadcast extras, and the stored preference
     * read by the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus(KEY_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);			
		broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * EXTRA_STATUS carries the current status, so setStatus must run first for the broadcast to
     * report the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
	
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Without the extra, the age limit is one day; createLoadIntent passes 0 to
        		// disable the limit.
        		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MS, DEFAULT_MAXIMUM_AGE);

        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
        		
        		final Playlist playlist = loadPlaylist(filename, maxAge); 
        		
        		// a cancellation while loading discards the result
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
        		}
	            
			   /*
				* either announce the loaded playlist,
				* or report that none was loaded
				*/
				if (playlist != null) {
					if (playlist != null) {
						final Intent out = new Intent();
						out.setAction(BROADCAST_PLAYLIST_LOADED);
						out.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getCurrentPlaylist
						// get the new playlist. The broadcast itself carries only its id.
						currentPlaylist = playlist;
						out.putExtra(EXTRA_FILENAME, filename);
						out.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(out);
					}
				} else {
					final Intent out = new Intent();
					out.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					out.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
					out.putExtra(EXTRA_STATUS, status.name());
					out.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(out);
				}

            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);

        		// Expansion needs a playlist that was already loaded, expanded or set through
        		// setCurrentPlaylist.
        		Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = playlist.id;

				Playlist expandedPlaylist = null;

        		// All four resource ids must be supplied. The default 0 is not a valid resource
        		// id, so getStringArray would throw Resources.NotFoundException.
        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save is requested only when the flag is true and the filename is not empty. A
				// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expanded playlist keeps the id and name of the current one; the
						// other fields, its tracks included, are copied below.
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylistId, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
        					String[] titles = resources.getStringArray(titlesResId);
        					String[] descriptions = resources.getStringArray(descriptionsResId);
        					String[] trackTypes = resources.getStringArray(trackTypesResId);
        					playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.artwork = playlist.artwork;
							playlistExpander.options = playlist.options;
							playlistExpander.files = playlist.files;
							playlistExpander.titles = playlist.titles;
							playlistExpander.descriptions = playlist.descriptions;
							playlistExpander.trackTypes = playlist.trackTypes;
        					// expand receives the four resource arrays on top of the copied track
        					// fields, and build returns the resulting playlist.
        					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
        				}
					}
				}

				// the expander was cancelled while it was running
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
       				broadcastError(null, currentPlaylistId);
					return;
				}

				/*
				 * finally, announce the expanded playlist,
				 * or report the error
				 */
        		if (expandedPlaylist != null) {
					// The status becomes EXPANDED before AudioService is told and before the
					// broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent out = new Intent();
						out.setAction(BROADCAST_PLAYLIST_EXPANDED);
						out.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist, so a following save or expand works on the
						// expanded one.
						currentPlaylist = expandedPlaylist;
						out.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(out);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}


                // Runs after the EXPANDED broadcast, so a failed save arrives as a separate ERROR
                // broadcast and the status ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                	savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            
            	// savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
            	// playlist or no filename.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
           	
            	
            } else if (ACTION_CANCEL.equals(action)) {
    // cancellation requests are handled in onStartCommand()
			}
        }
    }
	
	/**
	 * Returns the playlist last loaded, expanded or set; null until one of these has happened.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * Works from the stored status, so any component with a context can call it. Both LOADING and
     * EXPANDING count as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStoredStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStoredStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStoredStatus(contextWrapper);
    	// EXPANDING also counts as saving, so this is true for the whole expand step whether or
    	// not a save follows.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
