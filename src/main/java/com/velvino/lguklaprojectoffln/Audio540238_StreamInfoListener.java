package com.velvino.lguklaprojectoffln;

final class Audio540238_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio540238 this$0;
	final AudioItem val$item;

	Audio540238_StreamInfoListener(Audio540238 paramAudio540238, AudioItem paramAudioItem) {
		this$0 = paramAudio540238;
		val$item = paramAudioItem;
	}

	@Override
	public final void onResult(StreamInfo loadresult) {
		this$0.showTrackInfo(val$item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the string in lastBadHtml; other errors are ignored.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
