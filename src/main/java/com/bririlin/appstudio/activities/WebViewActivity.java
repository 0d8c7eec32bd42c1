package com.bririlin.appstudio.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

import java.net.URISyntaxException;

public class WebViewActivity extends AppStudioActivity {


	public static final String WEB_URL = "com.bririlin.appstudio.activities.WebViewActivity.url";

	protected WebView webView;
	protected ImageView preImageView;
	protected ImageView forwardImageView;
	protected ImageView refreshImageView;
	protected ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_web_view);
		// Only a warning: loading still goes ahead when offline.
		if (!AppStudioCore.getInstance().isConnected()) {
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}

		webView = (WebView) findViewById(R.id.local_web_view_web_view);
		preImageView = (ImageView) findViewById(R.id.pre);
		forwardImageView = (ImageView) findViewById(R.id.next);
		refreshImageView = (ImageView) findViewById(R.id.refresh);
		progressBar = (ProgressBar) findViewById(R.id.nav_bar_progress);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new HelpWebViewClient());

		String url = getIntent().getStringExtra(WEB_URL);
		if (url != null) {
			if (!url.contains(":/")) {
				url = "http://" + url;
			}
		}
		webView.loadUrl(url);

		refreshImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				webView.reload();
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The web view reports 0 to 100 while Activity.setProgress takes 0 to 10000, so 50
				// becomes 5000.
				setProgress(progress * 100);
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
					refreshImageView.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
					refreshImageView.setVisibility(View.GONE);
				}
			}
		});
	}

	private class HelpWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true below keeps the web view from loading these links itself, even when
			// no app could take them and the exception is swallowed.
			if(url.startsWith("https://maps.app.goo.gl/") || url.startsWith("intent://")) {
				Uri gmmIntentUri = Uri.parse(url);
				try {
					Intent mapIntent;
					if (url.startsWith("intent://")) {
						mapIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						mapIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clearing the component and selector makes the system choose a browsable
						// app from the intent's data rather than a class named inside the link.
						mapIntent.setComponent(null);
						mapIntent.setSelector(null);
					} else {
						mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
					}
					startActivity(mapIntent);
				} catch (ActivityNotFoundException | URISyntaxException e) {
					// no app available to open this link
				}
				return true;
			}
			view.loadUrl(url);
			// Shows the spinner in place of refresh until onPageFinished swaps them back.
			refreshImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			refreshImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);

			if (webView.canGoBack()) {
				// With history the button is fully opaque and navigates; otherwise alpha 100 of
				// 255 dims it and its listener is removed, so taps do nothing.
				preImageView.setAlpha(255);
				preImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						webView.goBack();
					}
				});
			} else {
				preImageView.setAlpha(100);
				preImageView.setOnClickListener(null);
			}

			if (webView.canGoForward()) {
				forwardImageView.setAlpha(255);
				forwardImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						webView.goForward();
					}
				});
			} else {
				forwardImageView.setAlpha(100);
				forwardImageView.setOnClickListener(null);
			}
		}
	}
}
