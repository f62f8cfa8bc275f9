package com.qualeZo;

import android.app.Activity;

// SKELETON: to be filled by the issue 5 work.
public class Audioplayer_1615437998_458b92551b extends Activity {
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean trackInfoReady;

    static void access$3300(Audioplayer_1615437998_458b92551b activity, AudioItem item, ItemResult result) {
    }

    static void access$5300(Audioplayer_1615437998_458b92551b activity) {
    }

    static void access$5100(Audioplayer_1615437998_458b92551b activity) {
    }

    static void access$5500(Audioplayer_1615437998_458b92551b activity) {
    }
}
