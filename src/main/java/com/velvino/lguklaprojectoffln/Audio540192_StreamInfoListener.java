/*
 * Links a StreamInfoTask result to one item of the activity: onResult passes the StreamInfo and
 * the captured item to showTrackInfoDialog, and onError keeps its url argument in lastErrorHtml
 * only for NOT_STATUS or NO_BODY.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540192_StreamInfoListener implements StreamInfoTask.ResultListener {
    final Audio540192 outer;

    final AudioItem item;

    Audio540192_StreamInfoListener(Audio540192 outer, AudioItem audioitem)
    {
        this.item = audioitem;
        this.outer = outer;
    }

    @Override
    public final void onResult(StreamInfo info)
    {
        outer.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the message in lastErrorHtml. Other codes are dropped.
        if ((code == StreamInfoTask.NOT_STATUS) || (code == StreamInfoTask.NO_BODY)) {
            outer.lastErrorHtml = url;
        }
    }
}
