/*
 * Background IntentService that, for each intent it receives, asks AppStudioCore to refresh the
 * app configuration on the UI thread.
 */
package com.bririlin.appstudio.services;

import android.app.IntentService;
import android.content.Intent;

import com.bririlin.appstudio.AppStudioCore;

public class AutoDownloadService extends IntentService {

    private static String name = "AutoDownloadService";

    public AutoDownloadService(String name) {
        super(name);
    }

    /**
     * Android builds services through a public no-argument constructor; this one uses the fixed
     * worker name.
     */
    public AutoDownloadService() {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        AppStudioCore.getInstance().refreshAppConfigOnUiThread();
    }
}
