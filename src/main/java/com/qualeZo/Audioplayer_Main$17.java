package com.qualeZo;

final class Audioplayer_Main$17 implements TrackInfoCallback {
    final com.qualeZo.Audioplayer_Main this$0;
    final AudioItem val$item;

    Audioplayer_Main$17(com.qualeZo.Audioplayer_Main activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two are never on screen together.
        this$0.removeDialog(3);
        this$0.doListItemActionCommand();
        this$0.itemCopyrightAlbum = val$item.album;
        if (trackinfo != null) {
            this$0.itemArtist = trackinfo.artist;
            this$0.itemTitle = trackinfo.title;
            this$0.itemCopyrightYear = trackinfo.copyrightYear;
        } else {
            this$0.itemArtist = "";
            this$0.itemTitle = "";
            this$0.itemCopyrightYear = "";
        }
        this$0.itemCopyrightNotice = "";
        this$0.itemSource = val$item.source;
        this$0.setItemLabelContent();
        this$0.itemLoaded = true;
        // checkDoItem runs after itemLoaded is set, so it sees this item as loaded.
        this$0.checkDoItem();
        this$0.showDialog(2);
    }
}
