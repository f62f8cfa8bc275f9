package com.qualeZo;

final class Audioplayer_1615437998_458b92551b$16 implements ItemFetcher.ItemCallback {
   
   final Audioplayer_1615437998_458b92551b this$0;
   
   final AudioItem val$item;
   
   Audioplayer_1615437998_458b92551b$16(Audioplayer_1615437998_458b92551b activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }
   
   @Override
   public final void onResult(ItemResult result) {
      Audioplayer_1615437998_458b92551b.access$3300(this.this$0, this.val$item, result);
   }
   
   @Override
   public final void onError(String errorMessage, int statusCode) {
      // The message is stored only for status codes -3 and -1; errors with any other code are
      // dropped.
      if(statusCode==-3 || statusCode==-1)
      this.this$0.lastErrorMessage = errorMessage;
   }
}
