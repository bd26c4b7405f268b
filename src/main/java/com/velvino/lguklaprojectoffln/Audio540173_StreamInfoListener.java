/*
 * Hands a StreamInfoTask result for one Audio540173 item to showTrackInfo; an error records the
 * url in lastBadHtml only when its code is NOT_STATUS or NO_BODY.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540173_StreamInfoListener implements StreamInfoTask.ResultListener {
final Audio540173 audio;
final AudioItem item;

Audio540173_StreamInfoListener(Audio540173 audio, AudioItem audioitem) {
	super();
	this.audio = audio;
	item = audioitem;
}

@Override
public final void onResult(StreamInfo streamInfo) {
	audio.showTrackInfo(item, streamInfo);
}

@Override
public final void onError(String url, int code) {
	if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
		audio.lastBadHtml = url;
	}
}
}
