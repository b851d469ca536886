/*
 * A Runnable for the owner screen that closes its loading dialog, then shows a long toast saying
 * the track info could not be got.
 */
package com.cyrivel.sounds.cow;

import android.widget.Toast;

final class Audio146430_TrackInfoFailed implements Runnable {
	final Audio146430 owner;

	Audio146430_TrackInfoFailed(Audio146430 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio146430.DIALOG_LOADING);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
