/*
 * Asks the Dovetail SOAP service whether an email and password are valid for one issue, and
 * returns the service's numeric status. doInBackground passes its two parameters to
 * checkValidation. That method sends the magazine code, the credentials, the installation id and
 * the issue's published date. onPostExecute records the issue as a third-party purchase when the
 * status is 200. Network and XML failures give 0.
 */
package com.bririlin.appstudio.util.subscription;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.AsyncTaskCompat;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Installation;
import com.bririlin.appstudio.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * It validates if the current user holds valid magazine account credentials and if a particular
 * issue is purchased using the subscription service as Content Provider.
 *
 */
public class DovetailSubscriptionValidationTask extends AsyncTaskCompat<String, Void, Integer> {
    private static final String TAG = DovetailSubscriptionValidationTask.class.getSimpleName();
    private static final String NAME_SPACE = "http://magazine.webservices.example/";
    private static final String METHOD_NAME = "checkUserCredentials";
    /**
     * The namespace followed by the method name, used as the SOAP action.
     */
    private static final String SOAP_ACTION = "http://magazine.webservices.example/checkUserCredentials";

    private Context mContext;
    private Issue currentIssue;
    /**
     * Opened in the constructor and used in onPostExecute to store the purchase.
     */
    private SQLiteDatabase db;
    /**
     * Each task holds its own formatter. The pattern writes a two-digit day, a two-digit month and
     * a four-digit year with no separators.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");

    public DovetailSubscriptionValidationTask(Context context, Issue issue) {
        this.mContext = context;
        this.currentIssue = issue;
        db = AppStudioCore.getInstance().getWritableDatabase();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Expects at least two parameters: the email first and the password second.
        return checkValidation(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Other statuses leave the issue unchanged. Subclasses that override this method must call
        // super to keep this marking, as the sign-in flow does.
        if (result == 200) { // result = 200 means validated
            currentIssue.markAsPurchased(db, new Date(), PurchaseMethods.THIRD_PARTY);
        }
    }

    public int checkValidation(String emailAddress, String password) {
        String uniqueDeviceID = Installation.id(mContext);
        SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);
        request.addProperty("arg0", Constants.MAGAZINE_CODE);
        request.addProperty("arg1", emailAddress);
        request.addProperty("arg2", password);
        request.addProperty("arg3", uniqueDeviceID);
        // The issue is sent only as its published date, formatted with dateFormat.
        request.addProperty("arg4", dateFormat.format(currentIssue.getPublishedDate()));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        envelope.setOutputSoapObject(request);
        HttpTransportSE httpTransport = new HttpTransportSE(mContext.getString(R.string.dovetail_service_url));
        try {
            httpTransport.debug = true;
            httpTransport.call(SOAP_ACTION, envelope);
            httpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            Log.w(TAG, "status code = " + response.toString());
            // The response text must be a plain integer. Only IOException and
            // XmlPullParserException are caught below, and both lead to a return value of 0.
            return Integer.parseInt(response.toString());
        } catch (IOException exception) {
            Log.e(TAG, "checkValidation IOException " + exception);
        } catch (XmlPullParserException pullParserException) {
            Log.e(TAG, "checkValidation XmlPullParserException " + pullParserException);
        }
        return 0;
    }
}
