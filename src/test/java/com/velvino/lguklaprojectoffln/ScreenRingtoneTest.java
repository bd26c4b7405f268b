package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * "Set as notification sound" asks for the right to change system settings and to write to
 * storage, as the screens do, and then has SetRingtoneService set the track; once both are
 * given, ringtone and alarm sound are set at once.
 */
public class ScreenRingtoneTest extends ScreenTest
{
    public ScreenRingtoneTest(String section)
    {
        super(section);
    }

    /** The phone's part: whether the user lets the app change system settings (app op 23, WRITE_SETTINGS). */
    private void writeSettings(int mode)
    {
        shadowOf(screen.app.getSystemService(AppOpsManager.class)).setMode(23, Process.myUid(), screen.app.getPackageName(), mode);
    }

    private int typeSetBy(int menuEntry) throws Exception
    {
        screen.contextMenu(0, menuEntry);
        Intent set = screen.started.get(screen.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        return set.getIntExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", -1);
    }

    @Test
    public void setsATrackAsNotificationSoundAfterThePermissions() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        writeSettings(AppOpsManager.MODE_ERRORED);
        screen.contextMenu(1, R.string.audio_context_menu_notification_sound);

        // The user agrees, and allows the app to change system settings.
        screen.answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
        screen.run();

        // Then grants the storage permission that the screen asks for.
        String[] asked = shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(screen.app).grantPermissions(asked);
        screen.activity.onRequestPermissionsResult(shadowOf(screen.activity).getLastRequestedPermission().requestCode,
                asked, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.run();

        Intent set = screen.started.get(screen.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Tone B", ((AudioItem)set.getParcelableExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("media", RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_NOTIFICATION).getAuthority());

        // With both rights given, ringtone and alarm sound are set at once.
        assertEquals(RingtoneManager.TYPE_RINGTONE, typeSetBy(R.string.audio_context_menu_ringtone));
        assertEquals(RingtoneManager.TYPE_ALARM, typeSetBy(R.string.audio_context_menu_alarm_sound));
    }
}
