package com.qualeZo;

/**
 Closes the progress dialog and shows the track info dialog with only the audio item's own details.
 */
final class Audioplayer_1615437998_458b92551b$18 implements Runnable {
   
   final Audioplayer_1615437998_458b92551b this$0;
   
   final AudioItem val$item;
   
   Audioplayer_1615437998_458b92551b$18(Audioplayer_1615437998_458b92551b activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }
   
   @Override
   public final void run() {
      // This does the same field setup as the track info callback, using only the item's own title
      // and description.
      this.this$0.removeDialog(3);
      Audioplayer_1615437998_458b92551b.access$5300(this.this$0);
      Audioplayer_1615437998_458b92551b.access$5500(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
      this.this$0.trackComment = "";
      this.this$0.trackDescription = this.val$item.description;
      Audioplayer_1615437998_458b92551b.access$5100(this.this$0);
      // The flag must be set before showDialog so the dialog is built with these fields.
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
