/*
 * Walks the ringtone context menu item through both permission steps. The write-settings app op
 * starts as errored, so the screen shows an explanation dialog; the test taps its positive button,
 * sees the settings screen requested, allows the op there and returns RESULT_OK. Next the screen
 * requests storage, which the test grants by hand. The last recorded service intent must then
 * target SetRingtoneService with the ringtone type and the Tone B item; settle() only records that
 * intent and does not run it.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job: a track set as ringtone from its context menu, through the write-settings and storage permission steps. */
public class ScreenSetAsSoundTest extends ScreenTest
{
    public ScreenSetAsSoundTest(String section)
    {
        super(section);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package, which the screen checks
     * before writing settings.
     */
    private void writeSettings(int mode)
    {
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceBothPermissionsAreGiven()
    {
        // Mounted storage, so that the storage permission is the only thing left in the way.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(1, R.string.audio_context_menu_ringtone);

        // The screen explains why it needs to change system settings, then opens that setting.
        ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The settings screen is started for a result; its intent is handed back below as the
        // result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED); // the user allows it there
        // The op is allowed before the result arrives, so the screen finds it allowed when it
        // checks again.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then it asks for storage.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver permission results itself, so the request code and
        // permissions are passed back together with a grant.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle();

        // The set-ringtone intent is the last one the screens sent.
        Intent set = sent.get(sent.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Defaults to -1 so that a missing extra fails the comparison.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Tone B", ((AudioItem)set.getParcelableExtra("com.velvino.lguklaprojectoffln.SetRingtoneService.AUDIO_ITEM")).title);
    }
}
