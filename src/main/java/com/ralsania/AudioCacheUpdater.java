package com.ralsania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when another cache file has
 * become current in the meantime.
 */
public final class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.ralsania.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ralsania.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ralsania.extra.KEY");
        Intent reply = new Intent("com.ralsania.AudioCacheUpdater.broadcast.ERROR");
        try {
            // The registered map is the one in use; without one the file is read, or started anew.
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getCacheCapacity())
                    : new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            }
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
            reply = new Intent("com.ralsania.AudioCacheUpdater.broadcast.SAVED");
            // Echoes PATH, AUTOPLAY and AUTOPLAY_INTENT with the rest.
            reply.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralsania.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
