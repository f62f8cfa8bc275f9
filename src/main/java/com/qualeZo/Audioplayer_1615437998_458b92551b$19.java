package com.qualeZo;

import android.widget.Toast;

final class Audioplayer_1615437998_458b92551b$19 implements Runnable {
   
   final Audioplayer_1615437998_458b92551b this$0;
   
   Audioplayer_1615437998_458b92551b$19(Audioplayer_1615437998_458b92551b activity) {
      this.this$0 = activity;
   }
   
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1615437998_458b92551b.access$5300(this.this$0);
      // A Toast duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
