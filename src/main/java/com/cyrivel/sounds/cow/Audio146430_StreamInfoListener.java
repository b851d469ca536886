/*
 * Passes a stream-info load result for one AudioItem to its Audio146430 owner to display, and on
 * errors with code -3 or -1 stores the returned HTML in owner.lastBadHtml.
 */
package com.cyrivel.sounds.cow;

final class Audio146430_StreamInfoListener implements LoadCallbacks.Listener {
	final Audio146430 owner;
	final AudioItem item;

	Audio146430_StreamInfoListener(Audio146430 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}
}
