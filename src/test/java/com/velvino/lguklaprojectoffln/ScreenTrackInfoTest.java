package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;


/** Job: the track context menu's track info shows the tags read from the track's file. */
public class ScreenTrackInfoTest extends ScreenTest
{
    public ScreenTrackInfoTest(String section)
    {
        super(section);
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception
    {
        // The phone's part: the tags its media metadata reader finds in the first tone.
        AssetFileDescriptor afd = app.getAssets().openFd("audio/tone_a.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        afd.close();

        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for(int i = 0; i < 100 && dialog.findViewById(R.id.title_text) == null; i++)
        {
            Thread.sleep(20); // the tags are read off the main thread
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Tones", ((TextView)dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2001", ((TextView)dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("A two-second tone", ((TextView)dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
