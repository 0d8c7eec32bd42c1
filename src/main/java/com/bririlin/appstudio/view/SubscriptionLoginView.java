/*
 * Shows a subscription status strip whose text and single button follow whether
 * SubscriptionManager reports a login. When logged in it shows the account email with a log-out
 * button that asks for confirmation. When logged out it shows instructions and a log-in button
 * that opens the login dialog.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;

public class SubscriptionLoginView extends FrameLayout  {

    private TextView mSubsText;
    private Button mLoginButton;

    public SubscriptionLoginView(Context context) {
        super(context);
    }

    public SubscriptionLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionLoginView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both child views are looked up before initializeView, which uses them straight away.
        mSubsText = (TextView) findViewById(R.id.subscription_text);
        mLoginButton = (Button) findViewById(R.id.login_out);

        initializeView();
    }

    public void initializeView() {

        // The state is read once here for the labels; handleLoginButton reads it again on every
        // tap, so the chosen action follows the current state even if the labels are out of date.
        boolean isLoggedIn = SubscriptionManager.isLogin();

        if (isLoggedIn) {
            setLogoutView();
        } else {
            setLoginView();
        }

        mLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLoginButton();
            }
        });
        mSubsText.setTextColor(ThemeManager.getColorInt(8));
        mLoginButton.setTextColor(ThemeManager.getColorInt(8));
    }

    public void setLoginView() {
        // A non-empty configured instructions label is used; otherwise the
        // already_a_print_subscriber string is shown.
        if (!TextUtils.isEmpty(Constants.SUBSCRIPTION_INSTRUCTIONS_LABEL)) {
            mSubsText.setText(Constants.SUBSCRIPTION_INSTRUCTIONS_LABEL);
        } else {
            mSubsText.setText(R.string.already_a_print_subscriber);
        }
        mLoginButton.setText(R.string.log_in);
    }

    public void setLogoutView() {
        mLoginButton.setText(R.string.log_out);
        mSubsText.setText(SubscriptionManager.getSubscriptionEmail());
    }

    public void handleLoginButton() {
        if (SubscriptionManager.isLogin()) {
            // The view switches back to the login labels only when the dialog invokes this
            // callback.
            SubscriptionManager.showLogoutConfirmDialog(getContext(),
                    new SubscriptionManager.LogoutConfirmedCallback() {
                        @Override
                        public void run() {
                            setLoginView();
                        }
                    });
        } else {
            SubscriptionManager.showLoginDialog(getContext());
        }
    }

}
