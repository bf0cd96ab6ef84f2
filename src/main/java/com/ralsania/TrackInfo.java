package com.ralsania;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

final class TrackInfo {
	String artist;
	String album;
	String genre;

	/**
	 * Reads the tags of a local file; runs off the main thread. Throws when the file can't be read.
	 */
	static TrackInfo read(String path) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			return info;
		} finally {
			retriever.release();
		}
	}
}
