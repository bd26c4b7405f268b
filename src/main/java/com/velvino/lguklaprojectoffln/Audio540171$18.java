package com.velvino.lguklaprojectoffln;

final class Audio540171$18 implements Runnable {
    final Audio540171 this$0;
    final AudioItem val$a;

    Audio540171$18(Audio540171 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    /**
     * Same end state as a null trackInfo, except access$5500 runs before the fields are set
     * instead of after.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio540171.access$5300(this.this$0);
        Audio540171.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio540171.access$5100(this.this$0);
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
