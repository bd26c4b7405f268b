/*
 * Puts a TrackInfo reply for one AudioItem into Audio540200's info fields and shows dialog 2,
 * after removing dialog 3 and calling resetTrackInfo.
 */
package com.velvino.lguklaprojectoffln;

final class Audio540200_TrackInfoListener implements TrackInfoListener
{
   final Audio540200 outer;
   final AudioItem item;

   Audio540200_TrackInfoListener(Audio540200 audio, AudioItem audioItem)
   {
       outer = audio;
       item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
       outer.removeDialog(3);
       outer.resetTrackInfo();
       outer.infoTitle = item.title;
       // A null reply leaves artist, album and year empty; title and description always come from
       // the item.
       if(trackinfo != null)
       {
           outer.infoArtist = trackinfo.artist;
           outer.infoAlbum = trackinfo.album;
           outer.infoYear = trackinfo.year;
       } else
       {
           outer.infoArtist = "";
           outer.infoAlbum = "";
           outer.infoYear = "";
       }
       outer.infoShoutcast = "";
       outer.infoDescription = item.description;
       // refreshInfoFields runs once every field is set, and updateInfoDialog runs after
       // showingTrackInfo is true; both run before showDialog(2).
       outer.refreshInfoFields();
       outer.showingTrackInfo = true;
       outer.updateInfoDialog();
       outer.showDialog(2);
   }
}
