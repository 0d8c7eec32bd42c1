package com.bririlin.appstudio.activities;

import android.os.Bundle;

import com.bririlin.appstudio.core.R;

/**
 * Full-screen sign-in to the subscription service, opened from the welcome page. The page itself
 * ({@link com.bririlin.appstudio.view.SubscriptionLoginPage}) signs in and opens the store.
 */
public class LoginActivity extends AppStudioActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_page);
	}
}
