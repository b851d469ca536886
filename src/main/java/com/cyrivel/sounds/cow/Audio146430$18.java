package com.cyrivel.sounds.cow;

import android.widget.Toast;

final class Audio146430$18 implements Runnable {
	final Audio146430 owner;

	Audio146430$18(Audio146430 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
