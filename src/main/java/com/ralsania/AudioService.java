/*
 * Plays one audio source at a time through a MediaPlayer as a started foreground service, whose
 * notification shows the track title and the name of the playlist it was last told of. Each PLAY
 * intent releases any earlier player, prepares the new source asynchronously and starts it once
 * prepared. Completion or a setup failure releases the player, removes the notification and stops
 * the service.
 */
package com.ralsania;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one source with MediaPlayer, in the foreground while it plays.
 */
public final class AudioService extends Service {
	static final String ACTION_PLAY = "com.ralsania.AudioService.action.PLAY";

	/**
	 * The playlist the playlist managers told of last, named in the notification.
	 */
	private static volatile Playlist playlist;

	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The expanded playlist keeps the id and name of its source.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist only from Android O; before that, NotificationCompat ignores
		// the channel id given to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("playback",
				getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			String title = intent.getStringExtra("com.ralsania.extra.TITLE");
			// Read once into a local, as the static field can be replaced from another thread
			// between the null check and the use.
			Playlist current = playlist;
			// startForeground comes before play because a service started through
			// startForegroundService must enter the foreground promptly.
			startForeground(R.id.audio_playback_notification,
				new NotificationCompat.Builder(this, "playback")
					.setContentTitle(title)
					.setContentText(current != null ? current.name : "")
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setOngoing(true)
					.build());
			play(intent.getStringExtra("com.ralsania.extra.PATH"));
		}
		// The service is not restarted after its process is killed, and any other action starts
		// nothing.
		return START_NOT_STICKY;
	}

	private void play(String path) {
		release();
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		});
		// With no error listener set, MediaPlayer also reports playback errors through this
		// completion callback, so an error ends the service too.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				stop();
			}
		});
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			stop();
		}
	}

	private void stop() {
		release();
		stopForeground(true);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
