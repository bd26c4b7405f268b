/*
 * Passes a StreamInfoTask result for one Audio540176 item to showTrackInfo; for NOT_STATUS or
 * NO_BODY errors it stores the url in lastBadHtml, and other codes are ignored.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540176_StreamInfoListener implements StreamInfoTask.ResultListener {
  final Audio540176 outer;
  final AudioItem item;

  Audio540176_StreamInfoListener(Audio540176 audio540176,
      AudioItem item) {
    outer = audio540176;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int code) {
    if (code == StreamInfoTask.NOT_STATUS || code == StreamInfoTask.NO_BODY) {
      outer.lastBadHtml = url;
    }
  }
}
