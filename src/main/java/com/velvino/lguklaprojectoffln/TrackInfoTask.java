package com.velvino.lguklaprojectoffln;

import android.os.AsyncTask;

/**
 * The common type of the track info tasks (StreamInfoTask, AssetInfoTask, RemoteInfoTask): a
 * screen keeps whichever one is running under this type, so that it can cancel it. A cancelled
 * task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result>
        extends AsyncTask<Params, Void, Result>
{
}
