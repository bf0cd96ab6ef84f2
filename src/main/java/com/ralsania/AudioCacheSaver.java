/*
 * Writes a cache map already registered with AudioCacheService back to its file on an
 * IntentService worker, running as a foreground service meanwhile, and reports SAVED or ERROR by a
 * local broadcast naming the file.
 */
package com.ralsania;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file.
 */
public final class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once. The channel is
     * the one AudioCacheService creates.
     */
    static Notification savingNotification(Context context) {
        // AudioCacheUpdater shares this builder and the notification id; on Android O and later
        // the audio_cache channel must exist before startForeground is called.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the foreground state is entered on the main
        // thread at once, however many saves are waiting.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralsania.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        // ERROR stays the action when no map is registered under the name or when save fails.
        String action = "com.ralsania.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                action = "com.ralsania.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralsania.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
