package com.cyrivel.sounds.cow;

final class Audio146430_ShowItemInfo implements Runnable {
	final Audio146430 owner;
	final AudioItem item;

	Audio146430_ShowItemInfo(Audio146430 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Shows the track-info dialog with only the item's title and description. The other
		// fields are set to empty strings.
		this.owner.removeDialog(Audio146430.DIALOG_LOADING);
		this.owner.clearTrackInfo();
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio146430.DIALOG_TRACK_INFO);
	}
}
