package com.qualeZo;

import android.app.Activity;

// SKELETON: to be filled by the issue 5 work.
public class Audioplayer_Main extends Activity {
    String onItemFetchError;
    String itemCopyrightAlbum;
    String itemArtist;
    String itemTitle;
    String itemCopyrightYear;
    String itemCopyrightNotice;
    String itemSource;
    boolean itemLoaded;

    void onItemResult(AudioItem item, ItemResult result) {
    }

    void doListItemActionCommand() {
    }

    void setItemLabelContent() {
    }

    void checkDoItem() {
    }
}
