/*
 * Runnable that closes the waiting dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.ralsania;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
			final AudioplayerActivity owner;

			ShowTrackInfoErrorTask(AudioplayerActivity owner) {
				this.owner = owner;
			}

	@Override
	public final void run() {
		// dialog 3 is the waiting dialog
		owner.removeDialog( 3 );
		Toast.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG)
						.show();
	}
}
