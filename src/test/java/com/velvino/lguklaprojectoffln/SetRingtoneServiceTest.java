/*
 * Runs SetRingtoneService directly on an asset track. A minimal content provider under the
 * authority "media" accepts the inserted row, and a local broadcast receiver records the
 * RINGTONE_SET or ERROR action. onHandleIntent runs synchronously, and idling the main looper then
 * delivers the broadcast. The test checks that the first action is RINGTONE_SET, that a non-empty
 * copy lands in the public Ringtones directory, and that the default ringtone URI points at the
 * "media" authority.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /** The phone's part: its media store, which takes a row and names the file's type. */
    public static class MediaStoreProvider extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the given URI with id 7 appended, so the ringtone URI keeps the "media"
         * authority.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        /**
         * Reports a fixed audio type for any URI.
         */
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setsAnAssetTrackAsRingtone()
    {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        final List<String> results = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.velvino.lguklaprojectoffln.SetRingtoneService.ERROR");
        // Adding the default category lets the filter match broadcasts that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getAction());
            }
        }, filter);

        Intent intent = new Intent(service, SetRingtoneService.class);
        // The folder extra "audio" puts the asset at audio/tone_b.ogg, the same path ScreenTest
        // opens.
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM",
                new AudioItem("tone_b.ogg", "B", "", AudioItem.TrackType.ASSET));
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Called directly on the test thread, so the work has finished when it returns.
        service.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so the receiver runs only once it idles.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_SET", results.get(0));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_b.ogg");
        // A non-zero length shows that the asset's bytes were written to the copy.
        assertTrue(copy.length() > 0);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE);
        assertEquals("media", ringtone.getAuthority());
    }
}
