package com.qualeZo;

final class Audioplayer_Main$16 implements ItemFetcher.ItemCallback {
    final com.qualeZo.Audioplayer_Main this$0;
    final AudioItem val$item;

    Audioplayer_Main$16(com.qualeZo.Audioplayer_Main activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ItemResult itemresult) {
        this$0.onItemResult(val$item, itemresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 are recorded; all other errors are dropped without notice.
        if (i == -3 || i == -1) {
            this$0.onItemFetchError = s;
        }
    }
}
