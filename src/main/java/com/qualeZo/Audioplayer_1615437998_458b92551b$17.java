package com.qualeZo;

final class Audioplayer_1615437998_458b92551b$17 implements TrackInfoCallback {
   
   final Audioplayer_1615437998_458b92551b this$0;
   
   final AudioItem val$item;
   
   Audioplayer_1615437998_458b92551b$17(Audioplayer_1615437998_458b92551b activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is closed before dialog 2 is shown, so the two never appear together.
      this.this$0.removeDialog(3);
      Audioplayer_1615437998_458b92551b.access$5300(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      // Without track info the artist, album and genre fields are set empty rather than null, so
      // the dialog never shows values left from an earlier item.
      if(trackInfo != null) {
         this.this$0.trackArtist = trackInfo.artist;
         this.this$0.trackAlbum = trackInfo.album;
         this.this$0.trackGenre = trackInfo.genre;
      }
      else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackGenre = "";
      }
      this.this$0.trackComment = "";
      this.this$0.trackDescription = this.val$item.description;
      Audioplayer_1615437998_458b92551b.access$5100(this.this$0);
      // The flag is set before dialog 2 is shown, so the dialog's setup sees the info as ready.
      this.this$0.trackInfoReady = true;
      Audioplayer_1615437998_458b92551b.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
