package com.ralsania;

/**
 * What the cache keeps for one download URI.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    // True once the file at the item's path holds the whole download.
    boolean available;
    String fileName = "";
    String tempPath = "";
    int progress;
    int mimeType;

    static CacheItem empty() {
        return new CacheItem();
    }
}
