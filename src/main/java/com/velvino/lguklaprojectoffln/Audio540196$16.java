package com.velvino.lguklaprojectoffln;

final class Audio540196$16 implements StreamDownloader.ResultListener {
	final AudioItem track;
	final Audio540196 outer;

	Audio540196$16(Audio540196 audio540196, AudioItem audioItem) {
		this.outer = audio540196;
		this.track = audioItem;
	}
	
	@Override
	public final void onDownloadResult(StreamInfo streamInfo) {
		Audio540196.showTrackInfo(this.outer, this.track, streamInfo);
	}

	@Override
	public final void onDownloadError(String html, int httpStatusCode) {
		// Only codes -3 and -1 keep the html. Every other code drops it.
		if (httpStatusCode == -3
				|| httpStatusCode == -1) {
			this.outer.lastTrackHtml = html;
		}
	}
}
