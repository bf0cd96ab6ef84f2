package com.ralsania;

/**
 * One track of the playlist.
 */
final class AudioItem {
	final String title;
	final String location;

	AudioItem(String title, String location) {
		this.title = title;
		this.location = location;
	}
}
