/*
 * Copies fetched track info for one AudioItem into the owning activity, taking title and location
 * from the item, then closes the waiting dialog and shows the track-info dialog.
 */
package com.ralsania;

final class TrackInfoCallback implements TrackInfoListener {
			final AudioplayerActivity owner;
			final AudioItem item;

			TrackInfoCallback(AudioplayerActivity owner, AudioItem item) {
				this.owner = owner;
				this.item = item;
			}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3 is the waiting dialog, dialog 2 shows the track info
		owner.removeDialog( 3 );
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoGenre = trackInfo.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.location;
		owner.updateTrackInfo();
		owner.trackInfoAvailable = true;
		owner.refreshTrackInfoState();
		owner.showDialog( 2 );
	}
}
