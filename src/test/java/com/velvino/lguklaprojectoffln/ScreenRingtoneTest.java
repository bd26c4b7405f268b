package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collection;

/** The track context menu sets a track as notification sound through SetRingtoneService, once storage may be written. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRingtoneTest
{
    @Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens()
    {
        return ScreenDriver.screens();
    }

    private final String section;

    public ScreenRingtoneTest(String section)
    {
        this.section = section;
    }

    @Test
    public void setsANotificationSoundAfterTheStoragePermissionIsGranted() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenDriver driver = new ScreenDriver();
        driver.open(section);
        driver.choose(1, R.string.audio_context_menu_notification_sound);

        ShadowActivity.PermissionsRequest request = shadowOf(driver.screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        driver.pump();

        Intent set = driver.started.get(driver.started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Tone B", ((AudioItem)set.getParcelableExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM")).title);
    }
}
