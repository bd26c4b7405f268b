package com.velvino.lguklaprojectoffln;

/**
 * Download callback for one item. Results are passed back to Audio540245 together with that item.
 */
final class Audio540245_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540245 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio540245_StreamInfoListener(Audio540245 audiolguklaproject4, AudioItem audioItem) {
        this$0 = audiolguklaproject4;
        val$item = audioItem;
    }
    
    @Override
    public final void onResult (StreamInfo result) {
        this$0.showTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Keep the error text for these two error codes
        if (errorCode == -3 ||
        	errorCode == -1) {
            this$0.lastBadHtml = error;
        }
    }
}
