package com.ralsania;

import android.content.Context;

import java.io.File;

/**
 * Finds what to play for a track: the cached file when the audio cache has it, else the track's
 * own location.
 */
final class SourceResolver {
	interface Listener {
		void onSourceResolved(PlaybackSource resolved);

		void onSourceError(String message, int reason);
	}

	static final int NO_LOCATION = -1;
	static final int NO_NETWORK = -3;

	/**
	 * The cache may be null while AudioCacheService is not bound yet.
	 */
	static void resolve(Context context, AudioCacheApi cache, AudioItem item, Listener listener) {
		String location = item.location;
		boolean remote = location != null && (location.startsWith("http://") || location.startsWith("https://"));
		if (location == null || (!remote && !new File(location).exists())) {
			listener.onSourceError(context.getString(R.string.no_usable_location), NO_LOCATION);
		} else if (cache != null && cache.isCached(location)) {
			listener.onSourceResolved(new PlaybackSource(cache.getFilePath(location)));
		} else if (remote && !NetworkUtil.isNetworkAvailable()) {
			listener.onSourceError(context.getString(R.string.no_network), NO_NETWORK);
		} else {
			listener.onSourceResolved(new PlaybackSource(location));
		}
	}
}
