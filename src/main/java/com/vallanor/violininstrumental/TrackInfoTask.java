package com.vallanor.violininstrumental;

import android.os.AsyncTask;

/**
 * SKELETON: the common base of the tasks that fetch a track's info.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
