package com.ralsania;

/**
 * What AudioService plays: a file path or a URL.
 */
final class PlaybackSource {
	final String location;

	PlaybackSource(String location) {
		this.location = location;
	}
}
