/*
 * Runs the subscription login page inside an AlertDialog: showAlertDialog builds and shows the
 * dialog and keeps it, and a successful login dismisses it, with no skip-to-store button.
 */
package com.bririlin.appstudio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

public class SubscriptionLoginDialogView extends SubscriptionLoginPage {

	public SubscriptionLoginDialogView(Context context) {
		super(context);
	}
	
	public SubscriptionLoginDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubscriptionLoginDialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Null until showAlertDialog runs; before that, handleLoginSuccess does nothing.
	 */
	private AlertDialog mAlertDialog;
	
	@Override
	public void setSkipToStoreButton() {
		// this is a dialog, so do not need the skip to store button
	}

	/**
	 * Only dismisses the dialog and does not call the parent's handleLoginSuccess.
	 */
	@Override
	public void handleLoginSuccess() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}
	
	public void showAlertDialog(AlertDialog.Builder builder) {
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
}
