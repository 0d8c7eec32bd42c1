package com.bririlin.appstudio.view.sponsorship;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;

import org.json.JSONObject;

public class LoginRequestHandler extends BridgeRequestHandler {

	protected static final String HANDLER_NAME = "loginHandler";
	
	private static final String TAG = LoginRequestHandler.class.getSimpleName();

	protected Activity mActivity;
	protected String mLoginJsonData = null;
	/**
	 * Set only by login(), so loginCallback fires just for logins the page asked for, while
	 * loginStateChangedCallback fires for every result.
	 */
	protected boolean awaitingLoginResult = false;
	
	/**
	 * Constructor
	 * @param webView The reference to the webview.
	 */
	public LoginRequestHandler(WebView webView, Activity activity) {
		super(webView, HANDLER_NAME);
		mActivity = activity;
	}

	/**
	 * @see com.bririlin.appstudio.view.sponsorship.BridgeRequestHandler#initialize()
	 * 
	 */
	@Override
	public void initialize() {
		super.initialize();
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.registerEventListener(loginListener, "ACTION_LOGIN_SUCCESS", "SUBSCRIPTION_LOGIN_FAILURE");
		eventCentre.registerEventListener(loginCancelledListener, "SUBSCRIPTION_LOGIN_DIALOG_CANCELLED");
	}

	/**
	 * Unregisters the listeners that initialize registered; called when the hosting activity is
	 * destroyed.
	 */
	public void cleanUp() {
		EventCentre eventCentre = AppStudioCore.getEventCentre();
		eventCentre.unregisterEventListener(loginListener);
		eventCentre.unregisterEventListener(loginCancelledListener);
	}
	
	/**
	 * Requests a User login event.
	 */
	@JavascriptInterface
	public void login() {
		Log.d(TAG, "Login Request");
		awaitingLoginResult = true;
		// show login UI.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				SubscriptionManager.showLoginDialog(mActivity);
			}
		});
	}

	/**
	 * @return The json data relating to the user login status.
	 */
	@JavascriptInterface
	public String getLoginJson() {
		String result = mLoginJsonData;
		Log.d(TAG, "Login Json Request: " + result);
		return result;
	}
	
	/**
	 * Requests a user logout event.
	 */
	@JavascriptInterface
	public void logout() {
		// show logout confirm dialog
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				SubscriptionManager.showLogoutConfirmDialog(mActivity,
						new SubscriptionManager.LogoutConfirmedCallback() {
							
							@Override
							public void run() {
								// Refreshes the cached json and tells the page only after the user
								// confirms logout.
								loginStateChanged();
							}
						});
			}
		});
	}
	
	/**
	 * Notifies AppStudio that the Login state of the user has changed
	 */
	@JavascriptInterface
	public void loginStateChanged() {
		// The json is cached before the callback so that getLoginJson returns the new state when
		// the page asks for it.
		mLoginJsonData = getLoginStatusString();
		invokeJsCallback("loginStateChangedCallback");
	}

	/**
	 * Helper method build the JsonString for the current login status.
	 * @return The json string describing the login status.
	 */
	protected String getLoginStatusString() {
		// create a json object recording the login status from subscription manager.
		JSONObject resultObject = new JSONObject();

		// Any failure while reading the subscription leaves the object empty, so "{}" means logged
		// out or unknown.
		try {
			if (SubscriptionManager.isLogin()) {
				String email = SubscriptionManager.getSubscriptionEmail();

				if (email != null) {
					resultObject.put("userName", email);
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "Failed to get subscription username", t);
		}
		
		return resultObject.toString();
	}
	
	/**
	 * Common event listener for a login success or login failure event.
	 */
	protected EventListener loginListener = new EventListener() {

		@Override
		public void handleEvent(Event event) {
			mLoginJsonData = getLoginStatusString();
			if (awaitingLoginResult == true) {
				awaitingLoginResult = false;
				invokeJsCallback("loginCallback");
			}
			invokeJsCallback("loginStateChangedCallback");
		}
	};
	
	protected EventListener loginCancelledListener = new EventListener() {

		@Override
		public void handleEvent(Event event) {
			// login was cancelled.
			awaitingLoginResult = false;
		}
	};
}
