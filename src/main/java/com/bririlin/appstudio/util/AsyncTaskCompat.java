package com.bririlin.appstudio.util;

import android.os.AsyncTask;

/**
 * The app's base for background tasks; they are run with executeOnExecutor on the executor each
 * caller picks.
 */
public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
