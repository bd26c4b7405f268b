/*
 * Callback for one StreamInfoTask. onResult hands the captured item and the result to
 * Audio540200.showTrackInfo. onError keeps the url in lastBadHtml only for NOT_STATUS or NO_BODY.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540200_StreamInfoListener implements StreamInfoTask.ResultListener
{
 final Audio540200 outer;
 final AudioItem item;

 Audio540200_StreamInfoListener(Audio540200 audio, AudioItem audioItem)
 {
    outer = audio;
    item = audioItem;
 }

 @Override
 public final void onResult(StreamInfo streamInfo)
 {
    outer.showTrackInfo(item, streamInfo);
 }

 @Override
 public final void onError(String url, int code)
 {
    // Codes -3 and -1 keep url in lastBadHtml. All other status codes are ignored.
    if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
    {
        outer.lastBadHtml = url;
        return;
    }
 }
}
