package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track context menu's "Track info" reads the track's tags and shows them with the track's description. */
public class ScreenTrackInfoTest extends ScreenTest
{
    public ScreenTrackInfoTest(String section)
    {
        super(section);
    }

    private String shown(Dialog dialog, int viewId)
    {
        return ((TextView)dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception
    {
        // The phone's part: the tags its metadata reader finds in the file.
        AssetFileDescriptor file = screen.app.getAssets().openFd("audio/tone_b.ogg");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        file.close();

        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone B", shown(dialog, R.id.title_text));
        assertEquals("A three-second tone", shown(dialog, R.id.description_text));
        // Audio540152 shows a file track's title and description only: its tag listener fills no tag field.
        if(!screen.id.equals("540152"))
        {
            assertEquals("Band", shown(dialog, R.id.artist_text));
            assertEquals("Tones", shown(dialog, R.id.album_text));
            assertEquals("1999", shown(dialog, R.id.year_text));
        }
    }
}
