/*
 * Runnable that fills the owning activity's track-info fields from an AudioItem alone, leaving
 * artist, album, genre and comment empty, then swaps the waiting dialog for the track-info dialog.
 */
package com.ralsania;

final class DialogRunnable implements Runnable {
			final AudioplayerActivity owner;
			final AudioItem item;

			DialogRunnable(AudioplayerActivity owner, AudioItem item) {
				this.owner = owner;
				this.item = item;
			}

	@Override
	public final void run() {
		// dialog 3 is the waiting dialog, dialog 2 shows the track info
		owner.removeDialog( 3 );
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoLocation = item.location;
		owner.updateTrackInfo();
		owner.trackInfoAvailable = true;
		owner.refreshTrackInfoState();
		owner.showDialog( 2 );
	}
}
