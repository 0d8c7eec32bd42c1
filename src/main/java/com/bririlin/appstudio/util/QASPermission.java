package com.bririlin.appstudio.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: checks them and asks the user for the ones not yet granted.
 */
public class QASPermission {

    /**
     * An empty array has nothing missing, so it counts as granted.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        return missing(context, permissions).isEmpty();
    }

    /**
     * Asks for the permissions not yet granted; the answer comes to the activity's
     * onRequestPermissionsResult with the request code. Only an activity can ask.
     */
    public static void requestPermissions(Context context, String[] permissions, int requestCode) {
        List<String> missing = missing(context, permissions);
        // When nothing is missing, or the context is not an activity, no request is made and
        // onRequestPermissionsResult never comes.
        if (!missing.isEmpty() && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, missing.toArray(new String[0]), requestCode);
        }
    }

    /**
     * Keeps the order of the given array, duplicates included.
     */
    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
