/*
 * Callback told of a new cache status for a file path.
 */
package com.ralsania;

interface StatusListener {
    void onStatusChanged(String filepath, CacheItem.Status status);
}
