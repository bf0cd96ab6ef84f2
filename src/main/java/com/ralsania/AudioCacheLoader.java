/*
 * Loads one saved cache file on the IntentService worker thread, registers the resulting map with
 * AudioCacheService under the file's name, and answers with a local broadcast whose action tells a
 * successful load, a missing file and a read error apart.
 */
package com.ralsania;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap and registers it with AudioCacheService under the
 * file's name.
 */
public final class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralsania.extra.FILENAME");
        String action = "com.ralsania.AudioCacheLoader.broadcast.LOADED";
        try {
            // The file is looked up among the app's private files and the map gets the service's
            // current capacity, so a file holding more entries than that evicts its oldest ones
            // while loading.
            AudioCacheMap map = AudioCacheMap.load(getFileStreamPath(filename), AudioCacheService.getCacheCapacity());
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            // This catch has to come before the IOException one, its superclass; on either failure
            // no map is registered.
            action = "com.ralsania.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.ralsania.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.ralsania.extra.FILENAME", filename);
        reply.putExtra("com.ralsania.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.ralsania.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
