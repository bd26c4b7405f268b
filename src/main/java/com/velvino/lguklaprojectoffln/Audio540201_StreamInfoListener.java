package com.velvino.lguklaprojectoffln;

final class Audio540201_StreamInfoListener implements StreamInfoTask.ResultListener {
	final Audio540201 this$0;

	private final AudioItem item;

	Audio540201_StreamInfoListener(Audio540201 paramAudioActivity, AudioItem paramAudioItem) {
		this.this$0 = paramAudioActivity;
		this.item = paramAudioItem;
	}

	/**
	 * Forwards this item and the result to the activity.
	 */
	@Override
	public final void onResult(StreamInfo loadResult) {
		this.this$0.showTrackInfo(this.item, loadResult);
	}

	/**
	 * Only error codes -3 and -1 keep the HTML. All other codes are ignored.
	 */
	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			this.this$0.lastBadHtml = html;
	}
}
