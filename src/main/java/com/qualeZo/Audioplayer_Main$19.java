package com.qualeZo;

import android.widget.Toast;

final class Audioplayer_Main$19 implements Runnable {
    final com.qualeZo.Audioplayer_Main this$0;

    Audioplayer_Main$19(com.qualeZo.Audioplayer_Main activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.doListItemActionCommand();
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
