package com.velvino.lguklaprojectoffln;

final class Audio540159$16 implements Downloader.ResultListener {
    final Audio540159 audio;
    final AudioItem audioItem;

    Audio540159$16(Audio540159 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoadResult(LoadResult loadResult) {
        Audio540159.showTrackInfo(audio, audioItem, loadResult);
    }

    @Override
    public final void onLoadError(String message, int errorCode) {
        // Only codes -3 and -1 keep the message in lastLoadError; other errors are dropped here.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastLoadError = message;
        }
    }
}
