/*
 * Callback through which a TrackInfo read for a track is delivered.
 */
package com.ralsania;

interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
