/*
 * Presents a login form for subscription accounts and hands its button taps to a subscription
 * implementation obtained from AppStudioCore. Once inflated, the page looks up its child views,
 * applies theme colours and configured labels, and registers one event listener for login success
 * and failure. Login, forgot-password and register taps go to the SubscriptionInterface. The page
 * learns the login outcome only through events: success opens the store activity and finishes the
 * hosting activity, while failure shows a red message and restores the button label. The context
 * must be an Activity, because opening the store casts it to one.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.theme.ThemedRelativeLayout;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.OfflineHelper;
import com.bririlin.appstudio.util.subscription.SubscriptionInterface;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;
import com.bririlin.selvevio.utils.Display;

public class SubscriptionLoginPage extends ThemedRelativeLayout {

    protected EditText mEmailText;
    protected EditText mPasswordText;

    protected Button mLoginButton;
    protected TextView mErrorText;

    private OnClickListener mLoginListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            login();
        }
    };

    private OnClickListener mSkipToStoreListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openStore();
        }
    };

    private OnClickListener mForgotPasswordListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleForgotPassword();
        }
    };

    private OnClickListener mRegisterListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handleRegister();
        }
    };

    public SubscriptionLoginPage(Context context) {
        super(context);
    }

    public SubscriptionLoginPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionLoginPage(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initializeView();
    }

    /**
     * Must run after inflation, because every findViewById here expects the layout's children to
     * exist; a missing id would make the calls that follow throw a NullPointerException.
     */
    public void initializeView() {
        mEmailText = (EditText) findViewById(R.id.email_address);
        mEmailText.setTextColor(ThemeManager.getIssueBackgroundColor());

        mPasswordText = (EditText) findViewById(R.id.password);
        mPasswordText.setTextColor(ThemeManager.getIssueBackgroundColor());
        mPasswordText.setTransformationMethod(new PasswordTransformationMethod());

        mLoginButton = (Button) findViewById(R.id.login);
        mLoginButton.setTextColor(ThemeManager.getColorInt(8));

        mErrorText = (TextView) findViewById(R.id.error_text);

        TextView welcome = (TextView) findViewById(R.id.login_to_app_name);
        String appName = getResources().getString(R.string.app_name);
        // The app name is substituted into the login_to format string; for example "Log in to %s"
        // with an app name of "News" becomes "Log in to News".
        welcome.setText(String.format(getContext().getString(R.string.login_to),appName));

        mLoginButton.setOnClickListener(mLoginListener);
        
        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password);
        TextView register = (TextView) findViewById(R.id.register);
        
        forgotPassword.setOnClickListener(mForgotPasswordListener);
        register.setOnClickListener(mRegisterListener);

        setSkipToStoreButton();
        // Registered here and unregistered when the page leaves its window.
        registerEventListener();
        configCustomMessages();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the same listener instance that registerEventListener added, so events sent
        // after the page leaves its window no longer reach it.
        AppStudioCore.getEventCentre().unregisterEventListener(loginListener);
    }

    /**
     * Applies the configured header and field labels, when they are set,
     * to the corresponding views.
     */
    public void configCustomMessages() {
        // The header is written into the error text view, so a later login failure replaces it
        // with the red failure message; for each empty label the layout's own text or hint stays.
        if (!TextUtils.isEmpty(Constants.SUBSCRIPTION_HEADER)) {
            mErrorText.setText(Constants.SUBSCRIPTION_HEADER);
        }
        if (!TextUtils.isEmpty(Constants.SUBSCRIPTION_USERNAME_LABEL)) {
            mEmailText.setHint(Constants.SUBSCRIPTION_USERNAME_LABEL);
        }
        if (!TextUtils.isEmpty(Constants.SUBSCRIPTION_PASSWORD_LABEL)) {
            mPasswordText.setHint(Constants.SUBSCRIPTION_PASSWORD_LABEL);
        }
    }

    public void registerEventListener() {
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        // Both event types go to one listener, which tells them apart by comparing the same
        // literals in handleEvent, so the two places must stay in step.
        eventCentre.registerEventListener(loginListener, "ACTION_LOGIN_SUCCESS",
                "SUBSCRIPTION_LOGIN_FAILURE");
    }

    public void setSkipToStoreButton() {
        Button skipToStore = (Button) findViewById(R.id.skip_to_store);
        skipToStore.setTextColor(ThemeManager.getColorInt(8));
        skipToStore.setOnClickListener(mSkipToStoreListener);
    }

    /**
     * While OfflineHelper reports offline nothing happens, not even an error message, though the
     * keyboard is still dismissed first. Fields are checked in order, so with both empty only the
     * email field shows the error.
     */
    public void login() {
        dismissKeyboard();
        if (!OfflineHelper.isOffline()) {
            String email = mEmailText.getText().toString();
            String password = mPasswordText.getText().toString();

            if (TextUtils.isEmpty(email)) {
                mEmailText.setError(getContext().
                        getString(R.string.empty_fields));
            } else if (TextUtils.isEmpty(password)) {
                mPasswordText.setError(getContext().
                        getString(R.string.empty_fields));
            } else {
                // The label returns to log_in only in handleLoginFail; on success the activity is
                // finished instead.
                mLoginButton.setText(R.string.logging_in);

                SubscriptionInterface subscription = AppStudioCore.getInstance()
                        .getSubscriptionImplementation(getContext());
                if (subscription!=null) {
                    subscription.handleSignInAction(email, password);
                }
            }
        }
    }

    /**
     * Any exception from the cast or from Display is swallowed, so with a context that is not an
     * Activity the keyboard is simply not dismissed.
     */
    public void dismissKeyboard() {
        try {
            Display.dismissKeyboard((Activity)getContext());
        } catch (Exception e) {

        }

    }

    public void openStore() {
        AppStudioCore core = AppStudioCore.getInstance();

        // With multi-publication enabled the store is FeaturedManagerActivity; otherwise it is the
        // issue manager activity class the core reports.
        Class<?> c = core.enabledMultiPub() ? FeaturedManagerActivity.class : core.getIssueManagerActivityClass();
        Intent intent = new Intent(getContext(), c);

        // Starting the store and then finishing the host activity takes the login page off the
        // back stack; the cast throws ClassCastException if the context is not an Activity.
        getContext().startActivity(intent);
        ((Activity) getContext()).finish();
    }

    /**
     * Created when the page is constructed, before onFinishInflate registers it. Events of any
     * other type are ignored, and a failure event with a missing or empty message property falls
     * back to the generic text in handleLoginFail.
     */
    private EventListener loginListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            if (event.getType().equals("ACTION_LOGIN_SUCCESS")) {
                handleLoginSuccess();
            } else if (event.getType().equals("SUBSCRIPTION_LOGIN_FAILURE")) {
                String failureMessage = event.getStringProperty("SUBSCRIPTION_LOGIN_FAILURE_MESSAGE");
                handleLoginFail(failureMessage);
            }

        }
    };

    /**
     * For example, the message "Subscription expired" is shown as given, while null or "" shows
     * the incorrect_email_password string; in both cases the text turns red and the button reads
     * log_in again so the user can retry.
     */
    public void handleLoginFail(String message) {
        String s;
        if (!TextUtils.isEmpty(message)) {
            s = message;
        } else {
            s = getContext().getString(R.string.incorrect_email_password);
        }
        mErrorText.setText(s);
        mErrorText.setTextColor(Color.RED);
        mLoginButton.setText(R.string.log_in);
    }

    public void handleForgotPassword() {
        SubscriptionInterface subscriptionManager = AppStudioCore.getInstance()
                .getSubscriptionImplementation(this.getContext());
        // Like login(), this does nothing when no implementation is available.
        if (subscriptionManager != null) {
            subscriptionManager.handleForgotPasswordAction();
        }

    }

    public void handleRegister() {
        SubscriptionInterface subscriptionManager = AppStudioCore.getInstance()
                .getSubscriptionImplementation(this.getContext());
        if (subscriptionManager != null) {
            subscriptionManager.handleRegisterAction();
        }
    }

    /**
     * Reached from the success event; the store opens at once, with no confirmation shown on this
     * page.
     */
    public void handleLoginSuccess() {

        openStore();
    }

}
