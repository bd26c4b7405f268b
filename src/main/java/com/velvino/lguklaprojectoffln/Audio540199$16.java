package com.velvino.lguklaprojectoffln;

final class Audio540199$16 implements Downloader.ResultListener
{
    final Audio540199 outer;
    final AudioItem item;

    Audio540199$16(final Audio540199 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult loadResult) {
        Audio540199.access$3300(this.outer, this.item, loadResult);
    }

    @Override
    public final void onFailed(final String lastBadHtml, final int n) {
        // Only failure codes -3 and -1 record the page text. Other codes leave lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }
}
