package com.velvino.lguklaprojectoffln;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The conditions the download cache works under: whether a network is up, whether queued downloads
 * may start, and whether the shared storage that holds the downloaded files can be used. Callers
 * hold no context (services and background tasks alike), so the application is looked up here.
 */
public class NetworkState
{
    /** A network is connected. */
    public static boolean isAvailable()
    {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Queued downloads may start: a network is connected and it is not metered. */
    public static boolean canDownload()
    {
        ConnectivityManager cm = getConnectivityManager();
        return isAvailable() && cm != null && !cm.isActiveNetworkMetered();
    }

    /** Downloaded files may be used: the shared storage that holds them is mounted. */
    public static boolean canUseCache()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static ConnectivityManager getConnectivityManager()
    {
        Context context = getApplication();
        return (context != null) ? (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /** The running application, from the framework's ActivityThread; null if it cannot be had. */
    private static Context getApplication()
    {
        try
        {
            return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
