package com.bririlin.appstudio.view.sponsorship;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * A JavascriptInterface object added to an HTML banner's WebView under a name. Answers go back to
 * the page by calling a JavaScript function on the WebView's thread.
 */
public class BridgeRequestHandler {

	/** Passed as a callback argument to give JavaScript null. */
	protected static final Object NULL = new Object();

	protected WebView mWebView;
	protected String mJsName;

	public BridgeRequestHandler(WebView webView, String jsName) {
		mWebView = webView;
		mJsName = jsName;
	}

	/**
	 * Adds this handler to the WebView under its name.
	 */
	public void initialize() {
		// The page reaches this object's JavascriptInterface methods under mJsName.
		mWebView.addJavascriptInterface(this, mJsName);
	}

	/**
	 * Calls the page's JavaScript function with the given arguments: strings are quoted, numbers
	 * and booleans written as they are, {@link #NULL} and null as null.
	 */
	protected void invokeJsCallback(String function, Object... args) {
		StringBuilder script = new StringBuilder(function).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				script.append(',');
			}
			Object arg = args[i];
			if (arg == null || arg == NULL) {
				script.append("null");
			} else if (arg instanceof Number || arg instanceof Boolean) {
				script.append(arg);
			} else {
				// JSONObject.quote escapes quotes and backslashes, so the text cannot end the
				// string literal. For example, a"b becomes "a\"b".
				script.append(JSONObject.quote(arg.toString()));
			}
		}
		final String js = script.append(')').toString();
		// JavascriptInterface methods run off the WebView's thread, and evaluateJavascript must
		// run on it, so the call is posted.
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				mWebView.evaluateJavascript(js, null);
			}
		});
	}
}
