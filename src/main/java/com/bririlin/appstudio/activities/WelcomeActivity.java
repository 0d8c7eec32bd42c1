/*
 * Greets the user with the app name and offers two ways on, login or the store, each of which
 * replaces this screen.
 */
package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

public class WelcomeActivity extends AppStudioActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isPhone = AppStudioCore.getInstance().isSmartPhone();
		// Phones and tablets get separate layouts, and both need a welcome_app_name view for the
		// greeting below.
		setContentView(isPhone ? R.layout.welcome_page : R.layout.tablet_welcome_page);

		TextView welcome = (TextView) findViewById(R.id.welcome_app_name);
		String appName = getResources().getString(R.string.app_name);
		// welcome_to is a format string whose placeholder receives the app_name resource.
		welcome.setText(String.format(getString(R.string.welcome_to), appName));
	}
	
	public void login(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		// finish removes the welcome screen, so Back from the next screen does not return here.
		finish();
	}
	
	/** Opens the featured manager or the issue manager and closes this screen. */
	public void skipToStore(View view) {
		AppStudioCore core = AppStudioCore.getInstance();
		// Multi-publication apps go to the featured manager; otherwise the core supplies which
		// issue manager activity to open.
		Class c = core.enabledMultiPub() ? 
				FeaturedManagerActivity.class : core.getIssueManagerActivityClass();
		Intent intent = new Intent(this, c);
		startActivity(intent);
		finish();
	}
}
