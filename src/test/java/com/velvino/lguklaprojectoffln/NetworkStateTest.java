/*
 * Drives NetworkState's static checks through Robolectric's shadows of the connectivity service
 * and the external storage state. The first case uses the default active network with mounted
 * storage, and the second uses no active network with removed storage.
 */
package com.velvino.lguklaprojectoffln;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest
{
    @Test
    public void followsConnectivityAndStorage()
    {
        ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(NetworkState.isAvailable());
        assertTrue(NetworkState.canUseCache());

        // Clearing the active network and removing storage at the same time turns all three checks
        // false, so this case does not show which of the two each check depends on.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(NetworkState.isAvailable());
        assertFalse(NetworkState.canDownload());
        assertFalse(NetworkState.canUseCache());
    }
}
