package com.ralsania;

import android.app.PendingIntent;

/**
 * The cache methods that AudioCacheService's clients call through the binder.
 */
interface AudioCacheApi {
    boolean isCached(String key);

    String getFilePath(String key);

    CacheItem getCacheItem(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void switchMap(String key);

    void mergeCache(String filename);
}
