/*
 * Receives source resolution for one AudioItem. A resolved source goes to the activity to play;
 * errors with any other reason are ignored.
 */
package com.ralsania;

final class PlaybackSourceListener implements SourceResolver.Listener {
	final AudioplayerActivity owner;
	final AudioItem item;

	PlaybackSourceListener(AudioplayerActivity owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onSourceResolved(PlaybackSource resolved) {
		owner.playSource(item, resolved);
	}

	@Override
	public final void onSourceError(String message, int reason) {
		// only these two error codes keep the message
		if (reason == SourceResolver.NO_NETWORK ||
		reason == SourceResolver.NO_LOCATION) {
			owner.sourceErrorMessage = message;
		}
	}
}
