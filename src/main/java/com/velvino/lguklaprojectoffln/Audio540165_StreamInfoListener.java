/*
 * Forwards a StreamInfoTask result for one Audio540165 item to outer.showTrackInfo; its fields are
 * declared below the methods but set in the constructor.
 */
package com.velvino.lguklaprojectoffln;

    final class Audio540165_StreamInfoListener
        implements StreamInfoTask.ResultListener
    {
    	
        @Override
        public final void onResult(StreamInfo loadresult)
        {
            outer.showTrackInfo(item, loadresult);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only NOT_STATUS and NO_BODY keep the url in lastBadHtml; other codes change nothing.
            if(code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY)
                outer.lastBadHtml = url;
        }

        final Audio540165 outer;
        final AudioItem item;

    Audio540165_StreamInfoListener(Audio540165 audio540165, AudioItem audioItem)
    {
        outer = audio540165;
        item = audioItem;
    }
    }
