/*
 * Sends the stored subscription credentials and a list of purchasable issues to the service's
 * authorise endpoint off the main thread, then marks each issue the service reports with status
 * 200 as purchased through a third party. doInBackground reads the email and password,
 * postDataForAuthorise builds the URL from the publication code and posts the helper's common body
 * plus getIssuesBody, and onPostExecute passes the raw text to parseResponse, or shows an error
 * dialog when it is null. The optional config selects one publication's issues and code; without
 * it every purchasable issue in the database and the default code are used.
 */
package com.bririlin.appstudio.util.subscription;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.PublicationHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelveVioAuthoriseIssuesTask extends AsyncTask<String, Void, String> {
    private static final String TAG = SelveVioAuthoriseIssuesTask.class.getSimpleName();
    private Context mContext;
    private SelveVioSubsHelper mHelper;
    /**
     * Null selects single-publication mode, which uses all purchasable issues in the database and
     * the default publication code.
     */
    private ApplicationConfig mConfig; // can be null

    public SelveVioAuthoriseIssuesTask(Context context) {
        mContext = context;
        mHelper = new SelveVioSubsHelper();
    }

    public SelveVioAuthoriseIssuesTask(Context context, ApplicationConfig config) {
        mContext = context;
        mHelper = new SelveVioSubsHelper();
        mConfig = config;
    }

    /**
     * The task parameters are ignored; the credentials are whatever SubscriptionManager last
     * stored, and each is null if nothing was saved.
     */
    @Override
    protected String doInBackground(String... voids) {
        String email = SubscriptionManager.getSubscriptionEmail();
        String password = SubscriptionManager.getSubscriptionPassword();
        return postDataForAuthorise(email, password);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        // Runs on the main thread; a null response means the request threw, so the user gets a
        // generic error and nothing is parsed.
        if (response != null) {
            parseResponse(response);
        } else {
            mHelper.showErrorDialog(mContext,
                    mContext.getString(R.string.dovetail_unknown_error));
        }
    }

    /**
     * Returns the response body with its lines joined without separators, or null when opening,
     * writing, reading or building the JSON throws; an HTTP error status makes getInputStream
     * throw, so that case also yields null.
     */
    public String postDataForAuthorise(String email, String password) {
        String ret = null;
        HttpURLConnection urlConnection = null;

        String urlPath = "authorise";
        String httpRequestUrl = mHelper.getHttpRequestUrl(getPublicationCode()) + urlPath;

        try {
            URL url = new URL(httpRequestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            mHelper.setHttpRequestHeader(urlConnection, email, password);
            JSONObject jsonBody = mHelper.getCommonRequestJsonBody();
            // The body holds the helper's app, device and version fields plus an issues array of
            // issueId and publishedDate pairs.
            jsonBody.put("issues", getIssuesBody());
            OutputStream outputStream = urlConnection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(jsonBody.toString());

            // Closing the writer flushes the buffered body to the connection before the response
            // is requested.
            writer.close();
            outputStream.close();

            //read response
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            ret = sb.toString();
        } catch (UnsupportedEncodingException ex) {
            Log.w(TAG, "UnsupportedEncodingException " + ex);
        } catch (IOException ex) {
            Log.w(TAG, "IOException " + ex);
        } catch (JSONException ex) {
            Log.w(TAG, "JSONException " + ex);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return ret;
    }

    /**
     * Uses the config's code when present; otherwise, or when that code is null, it falls back to
     * Constants.MAGAZINE_CODE.
     */
    public String getPublicationCode() {
        String publicationCode = null;

        if (mConfig != null) {
            publicationCode = mConfig.publicationCode;
        }

        if (publicationCode == null) {
            publicationCode = Constants.MAGAZINE_CODE;
        }

        return publicationCode;
    }

    /**
     * Builds one JSON object per purchasable issue; a JSONException ends the loop and returns the
     * issues added so far instead of failing the request.
     */
    public JSONArray getIssuesBody() {
        JSONArray jsonObject = new JSONArray();
        AppStudioCore appStudio = AppStudioCore.getInstance();
        SQLiteDatabase db = appStudio.getReadableDatabase();

        List<Issue> issues = null;

        if (mConfig == null) {
            issues = Issue.allPurchasableIssues(db);
        } else {
            issues = PublicationHelper.getPurchasableItemsFromPublication(mConfig);
        }

        try {
            for (Issue item : issues) {
                JSONObject issueObject = new JSONObject();
                issueObject.put("issueId", item.getIdentifier());
                issueObject.put("publishedDate", item.getPublishedDate());
                jsonObject.put(issueObject);
            }
        } catch (JSONException ex) {
            Log.w(TAG, "getIssuesBody : JSONException" + ex);
        }

        return jsonObject;
    }

    /**
     * A body starting with a bracket is read as a bare array of issue results; anything else must
     * be an object with optional issues and user fields. Malformed JSON is logged and leaves
     * issues and the stored user id unchanged.
     */
    public void parseResponse(String response) {
        if (response.startsWith("[")) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                parseIssuesResponse(jsonArray);
            } catch (JSONException ex) {
                Log.w(TAG, "parseResponse : JSONException" + ex);
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.has("issues")) {
                    JSONArray issues = jsonObject.getJSONArray("issues");
                    parseIssuesResponse(issues);
                }
                String user = null;
                if (jsonObject.has("user")) {
                    user = jsonObject.getString("user");
                }

               // Runs even when no user field came back, so the stored id is then cleared and the
               // user-id event still fires.
               SubscriptionManager.saveUserId(user);
            } catch (JSONException ex) {
                Log.w(TAG, "parseResponse : JSONException" + ex);
            }
        }
    }

    /**
     * Each element is parsed in its own try, so one malformed entry is logged and the rest are
     * still processed. Example: [{"issue":"A","status":200},{"issue":"B","status":403}] marks only
     * A, and only if A exists locally with no purchase date yet.
     */
    public void parseIssuesResponse(JSONArray issues) {
        for (int i = 0; i < issues.length(); ++i) {
            try {
                JSONObject issueItem = issues.getJSONObject(i);

                if (issueItem.has("status")) {
                    int statusCode = issueItem.getInt("status");

                    if (SelveVioSubsHelper.SUCCESS_CODE == statusCode) {
                        String curIssueCode = issueItem.getString("issue");
                        //Get Issue Object
                        AppStudioCore appStudio = AppStudioCore.getInstance();
                        SQLiteDatabase db = appStudio.getReadableDatabase();
                        Issue issueObject = Issue.issueForIdentifier(db, curIssueCode, false);

                        if (issueObject != null) {
                            // Issues that already carry a purchase date are not marked again.
                            if (issueObject.purchaseDate == null) {
                                issueObject.markAsPurchased(PurchaseMethods.THIRD_PARTY);
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                Log.w(TAG, "parseIssuesResponse : JSONException" + ex);
            }
        }
    }
}
