/*
 * Fills the owner's track-info fields from one AudioItem and a TrackInfo result, then shows the
 * track-info dialog. The item supplies the title and description, and TrackInfo supplies the
 * artist, album and year, which become empty strings when it is null. The Shoutcast field is
 * always emptied.
 */
package com.cyrivel.sounds.cow;

final class Audio146430_TrackInfoListener implements TrackInfoListener {
	final Audio146430 owner;
	final AudioItem item;

	Audio146430_TrackInfoListener(Audio146430 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The loading dialog is closed before the track-info dialog is filled and shown.
		this.owner.removeDialog(Audio146430.DIALOG_LOADING);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Called after the fields are set, unlike in the item-only path, which prepares the dialog
		// before filling it.
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(Audio146430.DIALOG_TRACK_INFO);
	}
}
