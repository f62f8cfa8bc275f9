package com.qualeZo;

final class Audioplayer_Main$18 implements Runnable {
    final com.qualeZo.Audioplayer_Main this$0;
    final AudioItem val$item;

    Audioplayer_Main$18(com.qualeZo.Audioplayer_Main activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.doListItemActionCommand();
        // Here checkDoItem runs before the fields are filled and before itemLoaded becomes true,
        // unlike the track-info callback.
        this$0.checkDoItem();
        this$0.itemCopyrightAlbum = val$item.album;
        this$0.itemArtist = "";
        this$0.itemTitle = "";
        this$0.itemCopyrightYear = "";
        this$0.itemCopyrightNotice = "";
        this$0.itemSource = val$item.source;
        this$0.setItemLabelContent();
        this$0.itemLoaded = true;
        this$0.showDialog(2);
    }
}
