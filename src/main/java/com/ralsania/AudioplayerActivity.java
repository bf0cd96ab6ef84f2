/*
 * Shows the current playlist as a grid of titles, starts playback of a tapped track and reads tag
 * information for a long-pressed one. onCreate registers for the playlist manager's broadcasts and
 * binds to AudioCacheService before it asks for the playlist. When the manager reports the
 * playlist not loaded, the playlist is built from bundled resources and saved. Playing goes
 * through SourceResolver to playSource, which hands the location to AudioService. Track info is
 * read on a background thread and handed back on the main thread, and the options menu enables its
 * item while trackInfoAvailable is true.
 */
package com.ralsania;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/**
 * The player screen: the playlist's tracks in a grid; a tap plays a track, a long press shows its
 * track info.
 */
public class AudioplayerActivity extends AppCompatActivity {
	static final String PLAYLIST_FILENAME = "playlist.json";
	static final String AUDIO_CACHE_FILENAME = "audio_cache.json";
	static final int COLUMNS = 2;

	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoGenre = "";
	String trackInfoComment = "";
	String trackInfoLocation = "";
	/**
	 * Read by onCreateOptionsMenu to enable the track info item, and cleared at each new request.
	 */
	boolean trackInfoAvailable;
	String sourceErrorMessage;

	// The track whose info is being read; null when no request is in flight.
	AudioItem trackInfoRequest;
	private String trackInfoText = "";
	AudioCacheApi audioCache;
	TextView status;
	private RecyclerView tracks;

	/**
	 * audioCache is null until the binding connects and again after a disconnect, so its users
	 * must allow for null; each connection switches the service to this screen's cache file.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
			audioCache.switchMap(AUDIO_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// First run: the bundled tracks make the playlist, which is saved for the next start.
				AudioplayerPlaylistManager.setCurrentPlaylist(
					new Playlist.PlaylistExpander("bundled", getString(R.string.playlist_name)).build());
				// The expansion gets the resource ids of four parallel arrays and is asked to save
				// its result under PLAYLIST_FILENAME; an EXPANDED broadcast, like LOADED, falls to
				// the else branch and shows the playlist.
				Intent expand = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null,
					AudioplayerActivity.this, AudioplayerPlaylistManager.class);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expand.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				showPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audioplayer);
		status = findViewById(R.id.status);
		tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));

		IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request is started, since a local broadcast reaches only
		// receivers registered when it is sent.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// A playlist already held in memory is shown at once; otherwise the load request's
		// broadcast leads either to showPlaylist or to the first-run expansion.
		if (AudioplayerPlaylistManager.getCurrentPlaylist() != null) {
			showPlaylist();
		} else {
			startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate, so neither the receiver nor the binding
		// outlives the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	void showPlaylist() {
		Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
		// Requires a current playlist, and titles with at least as many entries as files, since
		// the two are paired by index.
		final AudioItem[] items = new AudioItem[playlist.files.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = new AudioItem(playlist.titles[i], playlist.files[i]);
		}
		setTitle(playlist.name);
		tracks.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = LayoutInflater.from(parent.getContext())
					.inflate(android.R.layout.simple_list_item_1, parent, false);
				// ViewHolder is abstract, hence the empty subclass.
				return new RecyclerView.ViewHolder(view) { };
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				final AudioItem item = items[position];
				((TextView) holder.itemView).setText(item.title);
				// The listeners are set again at each bind, so a recycled view acts on the item it
				// now shows.
				holder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						play(item);
					}
				});
				holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						requestTrackInfo(item);
						return true;
					}
				});
			}

			@Override
			public int getItemCount() {
				return items.length;
			}
		});
	}

	void play(AudioItem item) {
		// Only a message set while resolve runs, before it returns, is shown here; audioCache may
		// still be null if the service has not connected yet.
		sourceErrorMessage = null;
		SourceResolver.resolve(this, audioCache, item, new PlaybackSourceListener(this, item));
		if (sourceErrorMessage != null) {
			status.setText(sourceErrorMessage);
		}
	}

	void playSource(AudioItem item, PlaybackSource source) {
		Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
		intent.putExtra("com.ralsania.extra.PATH", source.location);
		intent.putExtra("com.ralsania.extra.TITLE", item.title);
		// startForegroundService matches AudioService entering the foreground in its
		// onStartCommand.
		ContextCompat.startForegroundService(this, intent);
		status.setText(getString(R.string.now_playing, item.title));
	}

	/**
	 * The waiting dialog shows while the tags of the track's local or cached file are read off
	 * the main thread; a track with no local file shows its title and location only.
	 */
	void requestTrackInfo(final AudioItem item) {
		showDialog(3);
		trackInfoRequest = item;
		// The menu item stays disabled until the new result arrives.
		trackInfoAvailable = false;
		refreshTrackInfoState();
		String location = item.location;
		// A location that is not an existing local file is tried as a cache key; with no service
		// bound, or no cached copy, the track has no file to read.
		if (location != null && !new File(location).exists()) {
			location = audioCache != null && audioCache.isCached(location) ? audioCache.getFilePath(location) : null;
		}
		if (location == null) {
			// Posted to the view's queue, so it runs on the main thread after this call returns.
			status.post(new DialogRunnable(this, item));
			return;
		}
		final String path = location;
		final TrackInfoListener listener = new TrackInfoCallback(this, item);
		// TrackInfo.read does file I/O, so it runs on a new thread; the result and any IOException
		// or RuntimeException come back through runOnUiThread, so the listener and the error task
		// run on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final TrackInfo trackInfo = TrackInfo.read(path);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onTrackInfo(trackInfo);
						}
					});
				} catch (IOException | RuntimeException e) {
					runOnUiThread(new ShowTrackInfoErrorTask(AudioplayerActivity.this));
				}
			}
		}).start();
	}

	void clearTrackInfoRequest() {
		trackInfoRequest = null;
	}

	/**
	 * The menu's track info item shows the last track info once it is available.
	 */
	void refreshTrackInfoState() {
		invalidateOptionsMenu();
	}

	void updateTrackInfo() {
		String[] labels = getResources().getStringArray(R.array.track_info_labels);
		String[] values = { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoLocation };
		StringBuilder text = new StringBuilder();
		// labels pairs with values by index and needs at least six entries; null or empty values
		// are skipped, so a track with only title and location set gives two lines, and trim drops
		// the final newline.
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && values[i].length() > 0) {
				text.append(labels[i]).append(": ").append(values[i]).append('\n');
			}
		}
		trackInfoText = text.toString().trim();
		// The track info dialog is built anew with this text when it shows next.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the waiting dialog and dialog 2 the track info, the same number as the menu
		// item that opens it.
		if (id == 3) {
			ProgressDialog waiting = new ProgressDialog(this);
			waiting.setMessage(getString(R.string.waiting_for_track_info));
			return waiting;
		} else if (id == 2) {
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(trackInfoText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.settings);
		// The menu is rebuilt after each invalidateOptionsMenu, so the enabled state follows
		// trackInfoAvailable.
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.track_info).setEnabled(trackInfoAvailable);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (item.getItemId() == 2) {
			showDialog(2);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
