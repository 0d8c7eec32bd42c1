/*
 * Supplies the shared pieces of each subscription-service request: the endpoint base URL for a
 * publication, HTTP Basic credentials and JSON headers, the common JSON body fields, and an error
 * dialog for failed calls.
 */
package com.bririlin.appstudio.util.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Installation;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SelveVioSubsHelper {
    /**
     * Compared against each issue's status field in authorise responses; only this value leads to
     * an issue being marked purchased.
     */
    public static final int SUCCESS_CODE = 200;
    private static final String TAG = SelveVioSubsHelper.class.getSimpleName();

    public String getHttpRequestUrl(String publicationCode) {
        // File.separator is a slash on Android, so code P gives the API URL, a slash, P and a
        // trailing slash, ready for an endpoint name such as authorise.
        return Constants.SUBSCRIPTION_API_URL + File.separator + publicationCode + File.separator;
    }

    public String getB64Authorization(String email, String password) {
        String emailPasswordColon = email + ":" + password;
        // Encodes email:password as Base64 on one line with the URL-safe alphabet, taking the
        // bytes in the platform default charset.
        String b64 = Base64.encodeToString(emailPasswordColon.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        return "Basic " + b64;
    }

    public String getAppName() {
        Context context = AppStudioCore.getAppContext();
        return context.getPackageName();
    }

    public void setHttpRequestHeader(HttpURLConnection connection, String email, String password) {
        String b64 = getB64Authorization(email, password);
        connection.setRequestProperty("Authorization", b64);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
    }

    /**
     * A failed put is logged and the partly filled object is still returned, so callers always get
     * a non-null body.
     */
    public JSONObject getCommonRequestJsonBody() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("app", getAppName());
            jsonObject.put("device",
                    Installation.id(AppStudioCore.getAppContext()));
            jsonObject.put("version",
                    "2.0");
        } catch (JSONException ex) {
            Log.w(TAG, "JSONException " + ex);
        }

        return jsonObject;
    }

    /**
     * The context must be an Activity or the cast throws; no dialog is shown once that Activity is
     * finishing.
     */
    public void showErrorDialog(Context context, String message) {
        if (!((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
