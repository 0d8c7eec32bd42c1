package com.bririlin.appstudio.util.subscription;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * AsyncTask that performs authentication of user credentials against SelveVio's subscription service.
 * The network operation happens on a background thread. <code>onPostExecute()</code> parses the result
 * and notifies subclasses through the abstract callbacks. In case of login success, subscription
 * account credential is saved using {@link SubscriptionManager}.
 */
public abstract class SelveVioAuthenticateUserTask extends AsyncTask<String, Void, String> {
    private static final String TAG = SelveVioAuthenticateUserTask.class.getSimpleName();
    public static final int SUCCESS_CODE = 200;
    /**
     * Stored in doInBackground so saveCredentials can save them after a successful login.
     */
    private String mUserName;
    private String mPassword;
    private Context mContext;
    private SelveVioSubsHelper mHelper;

    public SelveVioAuthenticateUserTask(Context context) {
        mContext = context;
        mHelper = new SelveVioSubsHelper();
    }

    @Override
    protected String doInBackground(String... loginCredentials) {
        mUserName = loginCredentials[0];
        mPassword = loginCredentials[1];
        return postDataForAuthenticate(mUserName, mPassword);
    }

    @Override
    final protected void onPostExecute(String response) {
        parseResponse(response);
    }

    /**
     * Authenticates the user with the credentials provided using the following request format
     * <code><username, password, common></code>
     *
     * @param userName SelveVio account user name
     * @param password SelveVio account password.
     * @return Response string from SelveVio for the authentication request
     */
    public String postDataForAuthenticate(String userName, String password) {
        String responseBodyText = null;
        HttpURLConnection connection = null;
        // Build request URL
        final String serviceMethod = "authenticate";
        // The URL is the helper's base URL with "authenticate" appended, so the base must end with
        // a path separator.
        String baseUrl = mHelper.getHttpRequestUrl(Constants.MAGAZINE_CODE) + serviceMethod;
        try {
            URL authUrl = new URL(baseUrl);
            connection = (HttpURLConnection) authUrl.openConnection();

            // Add Headers
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // Credentials go in the request headers set by the helper; the JSON body carries only
            // the common fields.
            mHelper.setHttpRequestHeader(connection, userName, password);

            // Add user data as JSON body
            JSONObject requestBodyObject = mHelper.getCommonRequestJsonBody();
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(requestBodyObject.toString());
            writer.close();
            os.close();

            // Read response body
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder responseBody = new StringBuilder();
            String line;
            // readLine drops line breaks, so the body is joined without them; that is harmless for
            // JSON.
            while ((line = br.readLine()) != null) {
                responseBody.append(line);
            }
            br.close();
            responseBodyText = responseBody.toString();
        } catch (Throwable t) {
            Log.w(TAG, "Error attempting to authenticate user.", t);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseBodyText;
    }

    /**
     * Parses the response of authentication request from SelveVio
     *
     * @param responseBody Response of authentication request from SelveVio
     */
    public void parseResponse(String responseBody) {

        // A null body means the request failed, so the generic unknown-error text is shown.
        if (responseBody == null) {
            handleAuthenticationFailure();
            return;
        }

        try {
            JSONObject responseJson = new JSONObject(responseBody);
            if (responseJson.has("status")) {
                int status = responseJson.getInt("status");
                // The status is read from the JSON body, not the HTTP code; any value other than
                // 200 fails.
                if (SUCCESS_CODE == status) {
                    String userId = null;
                    if (responseJson.has("user")) {
                        userId = responseJson.getString("user"); //selveVio user id
                    }
                    // Credentials are saved before success is announced so listeners can already
                    // read them.
                    saveCredentials(userId);
                    notifyLoginSuccess();
                } else {
                    // A failure reply with no "message" throws here, and the catch below turns it
                    // into a generic failure.
                    String respMessage = responseJson.getString("message");
                    handleAuthenticationFailure(respMessage);
                }
            } else {
                handleAuthenticationFailure();
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to parse user authentication response" + throwable);
            handleAuthenticationFailure();
        }
    }

    private void handleAuthenticationFailure() {
        handleAuthenticationFailure(mContext.getString(R.string.dovetail_unknown_error));
    }

    private void handleAuthenticationFailure(String errorMessage) {
        onAuthenticationFailure(errorMessage);
    }

    /**
     * Saves the API "user" value to the subscription credential. However, userId can be null based on
     * requirement.
     *
     * @param userId userId provided by SelveVio service.
     */
    public void saveCredentials(String userId) {
        SubscriptionManager.saveSubscriptionAccount(mUserName, mPassword, userId);
    }

    public void notifyLoginSuccess() {
        SubscriptionManager.notifyLoginSuccess();
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackThirdPartyLoginEvent();
        }
        onAuthenticationSuccess();
    }

    /**
     * Called on successful login to SelveVio account.
     */
    abstract protected void onAuthenticationSuccess();

    /**
     * Invoked both on local err occurred during authentication and when error message is sent by SelveVio
     *
     * @param errorMessage error message text
     */
    abstract protected void onAuthenticationFailure(String errorMessage);
}
