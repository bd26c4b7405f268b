package com.velvino.lguklaprojectoffln;

final class TrackLoadListener implements ResultLoader.ResultListener {
    final Audio540251 owner;
    final AudioItem item;

    TrackLoadListener(Audio540251 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only codes -3 and -1 keep the message; any other error code is dropped with no effect.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = msg;
        }
    }
}
