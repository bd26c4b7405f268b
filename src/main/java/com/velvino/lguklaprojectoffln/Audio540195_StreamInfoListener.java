package com.velvino.lguklaprojectoffln;

final class Audio540195_StreamInfoListener implements StreamInfoTask.ResultListener {

	final Audio540195 this$0;
	final AudioItem val$item;

	Audio540195_StreamInfoListener(Audio540195 audio, AudioItem item) {
		this$0 = audio;
		val$item = item;
	}

	@Override
	public final void onResult(StreamInfo loadresult) {
		this$0.showTrackInfoDialog(val$item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the message in lastBadHtml; all other errors are
		// dropped.
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
		}
	}
}
