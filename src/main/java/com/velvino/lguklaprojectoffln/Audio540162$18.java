package com.velvino.lguklaprojectoffln;

final class Audio540162$18 implements Runnable {
   final com.velvino.lguklaprojectoffln.Audio540162 audio;
   final AudioItem item;

   Audio540162$18(com.velvino.lguklaprojectoffln.Audio540162 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      Audio540162.removeZoomAndShowTrackInfo(audio);
      Audio540162.hideZoom(audio);

      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      Audio540162.showToastContentDescription(audio);
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
