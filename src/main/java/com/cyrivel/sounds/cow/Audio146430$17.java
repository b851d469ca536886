package com.cyrivel.sounds.cow;

final class Audio146430$17 implements Runnable {
	final Audio146430 owner;
	final AudioItem item;

	Audio146430$17(Audio146430 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. The other fields are set to
		// empty strings.
		this.owner.removeDialog(3);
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
		this.owner.showDialog(2);
	}
}
