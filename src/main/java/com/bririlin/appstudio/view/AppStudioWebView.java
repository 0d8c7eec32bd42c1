/*
 * Renders one stored magazine page from a local HTML or XHTML file inside a WebView and connects
 * the page's JavaScript to native Android code. loadPage works out whether the page stacks into
 * screen-height pages, reads the file, inserts helper scripts and styles before the closing body
 * tag, and loads the result with the page's folder as base URL. It then overlays native widget
 * views described by JSON between marker strings in the page. Script calls come in through the
 * JavascriptHandler bridge and are turned into prefixed notification strings, which a main-thread
 * Handler sends to the delegate. Methods such as scheduleInteractiveElements, highlightSearchTerm
 * and handleAnchor retry every 100 ms until onPageFinished has set isLoaded.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AppStudioWebView extends WebView implements AppStudioWebViewPage {
	
	private static final String TAG = AppStudioWebView.class.getSimpleName();
	private static final String NOTIFICATION_KEY = "NOTIFICATION";
	/**
	 * The text between these two markers in the page file is read as the JSON array of native
	 * widgets; the markers themselves stay in the HTML that is loaded.
	 */
	private static final String WIDGET_START_MARKER = "MAGIQ_WIDGETS_START";
	private static final String WIDGET_END_MARKER = "MAGIQ_WIDGETS_END";
	/**
	 * Prefix of the console message that carries window.devicePixelRatio; the ratio-reading chrome
	 * client parses only messages that start with it.
	 */
	private static final String RATIO_MESSAGE_PREFIX = "devicePixelRatio://";
	/**
	 * Callbacks by which the host screen carries out what the page asks for: navigation, media,
	 * widgets, state and hardware acceleration. It also supplies the issue, page number and page
	 * identifier that are passed on to video views. Most notification branches call it with no
	 * null check of their own, because handleNotification returns early when no delegate is set.
	 */
	public interface AppStudioWebViewDelegate {
		String getArticleId();
		void hyperlink(AppStudioWebView appStudioWebView, String articleId);
		void audio(AppStudioWebView appStudioWebView, String audioId);
		void inlineAudio(String audioUrl);
		void openImage(AppStudioWebView appStudioWebView, String imageId);
		void geoLocation(AppStudioWebView appStudioWebView, String geoId);
		void handleMailTo(String url);
		void localResource(AppStudioWebView appStudioWebView, String audioId);
		void handleWebLink(String url);
		void handInlineVideo(String videoUrl);
		void html5ReplacementVideo(String videoUrl);
		void handleShoppingList(String jsonData);
		void handleTags(String tagData);
		void navigateTo(String articleId);
		void nextPage();
		void previousPage();
		void setHardwareAccelerationState(boolean enabled);
		void imageSlideShow(String imageId);
		void backToStorePage();
		void startPhoneCall(String url);
		void takeScreenShot();
		void receivedJavascriptNotification(String javascriptNotification);
		void reportingWidget(String jsonData, String baseFilePath);
		void popupWidget(String jsonData);
		void hotSpotWidget(String jsonData);
		void flipWidget(String jsonData);
		void pauseAudio(AppStudioWebView appStudioWebView);
		Issue getIssue();
		int getPageNumber();
		String getPageIdentifier();
	}
	
	private AppStudioWebViewDelegate delegate;
	/**
	 * Registered under the name "javascriptHandler", so page script reaches it as
	 * window.javascriptHandler.
	 */
	private JavascriptHandler javascriptHandler = new JavascriptHandler();
	/**
	 * Set by onPageFinished and cleared by onPageStarted; every method that runs page script after
	 * loading polls this flag first.
	 */
	private boolean isLoaded;
	/**
	 * True when the page height is a whole multiple of the screen height in dp; it decides whether
	 * page_stack_helper.js is inserted into the page.
	 */
	private boolean isPaged;
	/**
	 * Views that are told when the page comes on screen or leaves it. Image widgets are not added
	 * here.
	 */
	private List<InteractiveView> interactiveViews = new ArrayList<InteractiveView>();
	/**
	 * HTML5 videos keyed by their id, or by their normalised JSON when they came from a
	 * notification; only entries with a non-null id are stored.
	 */
	private HashMap<String, HTML5ReplacementVideoView> html5Videos = new HashMap<String, HTML5ReplacementVideoView>();
	private HashMap<String, HTML5ReplacementVideoViewContainer> html5VideoContainer = new HashMap<String, HTML5ReplacementVideoViewContainer>();
    /**
     * Inflated in the constructor; it is added to the activity's main layout while a fullscreen
     * custom view is shown and removed again when that view is hidden.
     */
    private ViewGroup mVideoViewLayout;
    private FrameLayout mCustomVideoView;
    private WebChromeClient.CustomViewCallback mVideoViewCallback;
	/**
	 * Written from the bridge by notifyAppCanScroll and read by appCanScroll; it starts true, so
	 * scrolling is allowed until the page reports otherwise.
	 */
	private boolean mAppCanScroll = true;
	private Page mPage;
	private ViewGroup progressOverlay;
	/**
	 * Absolute path of the folder that holds the current page file, not of the file; widgets,
	 * videos and reporting resolve their resources against it.
	 */
	private String pagePath;

	/**
	 * Calls only the WebView constructor; the bridge, clients, settings and inflated overlay and
	 * video layouts are set up only by the (Context, boolean) constructor.
	 */
	public AppStudioWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	public AppStudioWebView(Context context) {
		// Uses avoidScaling false, so the device pixel ratio is read from the page unless it is
		// already known.
		this(context, false);
	}

    /**
     * -1 means the ratio is not known yet; the constructor, onAttachedToWindow and the
     * ratio-reading chrome client all test for this value.
     */
    private float mDevicePixelRatio = -1;
    private WebViewScaleListener scaleListener;
    private String searchTerm;

    @Override
    public AppStudioWebView getWebView() {
        return this;
    }

    /**
     * Needs loadPage to have run first, since mPage is set only there.
     */
    public Integer getOriginalPageWidth() {
        return mPage.getWidth();
    }

    public interface WebViewScaleListener {
        void scaleDetermined(float newScale);
    }

    /**
     * Runs once the device pixel ratio is known and a listener is waiting. The listener field is
     * cleared before the callback, so each registered listener is called at most once. The
     * ratio-reading chrome client is replaced by one that only handles fullscreen video and
     * logging. When no listener is set, nothing happens, and the ratio-reading client keeps
     * calling this method on later console messages until one is set.
     */
    private void notifyAndClearScaleListenerAndWebChromeClient() {
        if (scaleListener != null) {
            WebViewScaleListener listener = scaleListener;
            scaleListener = null;
            // Replace the web chrome client that was set in the constructor
            setWebChromeClient(new WebChromeClient() {

                @Override
                public void onShowCustomView(View view,
                        CustomViewCallback callback) {
                    // Only FrameLayout custom views are shown; the host must be an Activity that
                    // has a page_view_main_layout view and also be a PageViewActivity, because of
                    // the casts below.
                    if (view instanceof FrameLayout) {
                        FrameLayout frameLayout = (FrameLayout) view;
                        mCustomVideoView = frameLayout;
                        mVideoViewCallback = callback;
                        ViewGroup parent = (ViewGroup) ((Activity)getContext()).findViewById(R.id.page_view_main_layout);
                        parent.addView(mVideoViewLayout);
                        mVideoViewLayout.addView(mCustomVideoView);
                        ((PageViewActivity)getContext()).requestHideActionBarDelayed(500);
                    }
                }

                @Override
                public void onHideCustomView() {
                    if (mCustomVideoView != null) {
                        ViewGroup parent = (ViewGroup) ((Activity)getContext()).findViewById(R.id.page_view_main_layout);
                        mVideoViewLayout.removeView(mCustomVideoView);
                        parent.removeView(mVideoViewLayout);
                        mCustomVideoView = null;
                        // Tells the WebView the custom view is gone, so it can leave fullscreen
                        // playback.
                        mVideoViewCallback.onCustomViewHidden();
                        ((PageViewActivity)getContext()).requestToggleActionBarDelayed(500);
                    }
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    if (Constants.ENABLE_WEBVIEW_DEBUG) {
                        Log.d(TAG, consoleMessage.messageLevel().name()
                                + ":" + consoleMessage.lineNumber()
                                + ":" + consoleMessage.message());
                    }
                    // Returning true marks the message as handled, so the WebView does not log it
                    // again itself.
                    return true;
                }
            });
            listener.scaleDetermined(getDevicePixelRatio());
        }
    }

	/**
	 * Configures the view: text zoom fixed at 100 percent, DOM storage on, the JavaScript bridge
	 * registered, and overscroll off. It installs a WebViewClient that tracks loading and routes
	 * links, and a chrome client chosen by whether the pixel ratio must still be read from the
	 * page. It also inflates the progress overlay and fullscreen video layout without attaching
	 * them.
	 */
	@SuppressWarnings("deprecation")
	public AppStudioWebView(Context context, boolean avoidScaling) {
		super(context);
		getSettings().setTextZoom(100);
		getSettings().setDomStorageEnabled(true);
		addJavascriptInterface(javascriptHandler, "javascriptHandler");
		setOverScrollMode(OVER_SCROLL_NEVER);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            	// The overlay is added by doLoadPage or setProgress; removing it here hides the
            	// spinner once the page has loaded.
            	removeView(progressOverlay);
            	isLoaded = true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	isLoaded = false;
            }

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Every resource request goes to the core first; by the WebViewClient contract a
				// null response lets the WebView load the resource itself.
				return com.bririlin.appstudio.AppStudioCore.getInstance().interceptWebResourceRequest(url);
			}

			// Returning true keeps the WebView from loading the URL. A null URL is consumed.
			// mailto links go to the delegate. file: URLs and any URL without "://" stay in the
			// WebView, so "tel:123" or "about:blank" returns false. Other schemes, such as http,
			// open in an external app when online, or show the offline dialog when not.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url != null) {
					String lowerCaseUrl = url.toLowerCase();
					if(lowerCaseUrl.startsWith("mailto:")) {
						delegate.handleMailTo(url);
						return true;
					} else if(lowerCaseUrl.startsWith("file:") || !lowerCaseUrl.contains("://")) {
						return false;
					} else {
						if(!AppStudioCore.getInstance().isConnected()) {
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(!((Activity) getContext()).isFinishing()) {
										showOfflineNotification();
									}
								}
							});
							return true;
						}

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Tags the intent with this app's package name as the browser application
						// id.
						intent.putExtra("com.android.browser.application_id", getContext().getPackageName());
						try {
							getContext().startActivity(intent);
							return true;
						} catch (ActivityNotFoundException e) {
							// By returning false, the WebView will try to load the URL...
						}
					}
				} else {
					return true;
				}
				return false;
            }
        });

        // With avoidScaling, or a ratio already known, only a logging client is set, and only when
        // webview debugging is on. That client does not handle fullscreen custom views.
        if (avoidScaling || getDevicePixelRatio() != -1) {
            if (Constants.ENABLE_WEBVIEW_DEBUG) {
                setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                        Log.d(TAG, consoleMessage.messageLevel().name()
                                + ":" + consoleMessage.lineNumber()
                                + ":" + consoleMessage.message());
                        return true;
                    }
                });
            }
        } else {
            // Obtain the javascript devicePixelRatio value, which the page reports
            // through a special "console.log(RATIO_MESSAGE_PREFIX + devicePixelRatio)"
            setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                    String message = consoleMessage.message();
                    if (getDevicePixelRatio() == -1) {
                        if (message.startsWith(RATIO_MESSAGE_PREFIX)) {
                            String widthStr = message.substring(RATIO_MESSAGE_PREFIX.length());
                            try {
                                setDevicePixelRatio(Float.parseFloat(widthStr));
                                notifyAndClearScaleListenerAndWebChromeClient();
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "Failed to parse page width", e);
                            }
                        }
                    } else {
                        notifyAndClearScaleListenerAndWebChromeClient();
                    }
                    return true;
                }
            });

        }

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated with attachToRoot false, so it is added only when a load starts or setProgress
		// is called.
		progressOverlay = (ViewGroup) inflater.inflate(R.layout.progress_overlay, this ,false);
		mVideoViewLayout = (ViewGroup) inflater.inflate(R.layout.fullscreen_video_layout, this ,false);
	}

	public boolean isCustomVideoView() {
		return mCustomVideoView != null;
	}

	/**
	 * Shown when an external link is tapped while the core reports no connection; OK only
	 * dismisses the dialog.
	 */
	public void showOfflineNotification() {
		new AlertDialog.Builder(getContext())
				.setMessage(R.string.no_network_details)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	public boolean appCanScroll() {
		return mAppCanScroll;
	}

    /**
     * Returns -1 until the page has reported its ratio or a caller has set one.
     */
    public float getDevicePixelRatio() {
        return mDevicePixelRatio;
    }

    public void setDevicePixelRatio(float newRatio) {
        mDevicePixelRatio = newRatio;
    }

	/**
	 * The listener is called once, from notifyAndClearScaleListenerAndWebChromeClient, after the
	 * ratio arrives through a console message. It should be set before the page reports the ratio,
	 * or it waits for the next console message.
	 */
	public void setWebViewScaleListener(WebViewScaleListener scaleListener) {
		this.scaleListener = scaleListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Asks the page to report its pixel ratio through the console; the width message is only
		// for logging, since the ratio-reading client ignores messages without the prefix.
		if (getDevicePixelRatio() == -1) {
			loadUrl("javascript:console.log('DEVICE WIDTH: ' + window.innerWidth)");
			loadUrl("javascript:console.log('" + RATIO_MESSAGE_PREFIX + "' + window.devicePixelRatio)");
		}
	}

	/**
	 * Returns the former parent, or null if there was none, so a caller can attach the view
	 * somewhere else and later put it back.
	 */
	public ViewGroup removeFromParent() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		return parent;
	}

	/**
	 * setPageStacking must run before doLoadPage, because the script injection reads isPaged to
	 * decide whether to add the page stacking helper. The path passed on here is the page file;
	 * doLoadPage stores its folder in the pagePath field.
	 */
	public void loadPage(Page page, Issue issue, SQLiteDatabase db) throws Exception {
		mPage = page;
		Context context = getContext();
		String pagePath = page.getPagePath(context, db, issue);


        setPageStacking();

		doLoadPage(pagePath);
	}

	/**
	 * Pages with a height and no explicit "not paged" flag are tested against the real screen
	 * height converted to dp. For example, a 1920 px screen at density 3.0 gives 640 dp, so a page
	 * height of 1920 is a multiple and counts as paged, while 2000 is not. This method only ever
	 * sets the flag to true.
	 */
	private void setPageStacking() {
		if (mPage.height != null && (mPage.getPaged() == null || mPage.getPaged())) {
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();
			// getRealSize, available from API 17, includes system bars; older versions fall back
			// to getSize.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				display.getRealSize(size);
			} else {
				display.getSize(size);
			}

			float density = getContext().getResources().getDisplayMetrics().density;
			int hdP = Math.round(size.y / density);
			if (mPage.height % hdP == 0) {
				isPaged = true;
			}
		}
	}

	/**
	 * Adding a view that already has this view as its parent would throw, so the overlay is added
	 * only when it is not already a child.
	 */
	public void setProgress() {
		if(progressOverlay.getParent() != this) {
			this.addView(progressOverlay);
		}
	}

	/**
	 * Order matters: child views and tracking collections are reset, the overlay goes up, the file
	 * is read and given the helper scripts, the widget JSON is taken from that text, and the HTML
	 * is loaded. Widgets are added last so they sit above the reset state. Widget JSON errors
	 * propagate to the caller after the page load has started.
	 */
	private void doLoadPage(String pagePath) throws Exception {

		// Just in case we are not initial load, clear out views
		removeAllViews();
		interactiveViews.clear();
		html5Videos.clear();
		html5VideoContainer.clear();

	    addView(progressOverlay);

		// pagePath here is the page file path argument, which hides the field of the same name
		// that holds the folder.
		File pageFile = new File(pagePath);

		String data = loadDataWithAndroidScriptExtensions(pageFile);
		String widgetJsonStr = parseWidgetString(data);

        File parentFile = pageFile.getParentFile();
		this.pagePath = parentFile.getAbsolutePath();
		// Relative links and resources in the page resolve against this folder URL.
		URL baseUrl = parentFile.toURI().toURL();

        // Choose the mime type from the file extension so xhtml pages are parsed as xhtml.
        String extension = pagePath.substring(pagePath.lastIndexOf(".") + 1,
                pagePath.length());
        String mimetype = "text/html";

        if (extension.equalsIgnoreCase("xhtml")) {
            mimetype = "application/xhtml+xml";
        }

        loadDataWithBaseURL(baseUrl.toExternalForm(), data,
                mimetype, "utf-8", (String) null);

		scrollTo(0, 0);

		if (widgetJsonStr != null) {
			addWidgets(widgetJsonStr);
		}

	}

	/**
	 * Used when the page state is reset. A reload does not go through the host's normal appear
	 * sequence, so scheduleInteractiveElements is queued here and then waits for isLoaded itself.
	 */
	private void reLoadPage(String pagePath) throws Exception {

		doLoadPage(pagePath);

		postDelayed(new Runnable() {

			@Override
			public void run() {
				scheduleInteractiveElements();
			}
		}, 100);
	}

	public void determineHardwareAccelerationState(final Handler accelerationHandler) {
		if (isLoaded) {
			loadUrl("javascript:getPrFeatures()");
		} else {
			accelerationHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					determineHardwareAccelerationState(accelerationHandler);
				}
			}, 100);
		}
	}

	/**
	 * Starts the page once it is on screen. It passes the connection state as a script boolean,
	 * for example isOnline(false), starts the scroll-state polling whose results come back through
	 * notifyAppCanScroll, and tells interactive views they will appear. It then restores any saved
	 * page state through the getPageState bridge method. It retries every 100 ms until the page
	 * has loaded.
	 */
	public void scheduleInteractiveElements() {
		if (isLoaded) {
			boolean isConnected = AppStudioCore.getInstance().isConnected();
			String connectedScript = "javascript:isOnline(" + isConnected + ")";
			loadUrl(connectedScript);
			loadUrl("javascript:onScreen()");
			loadUrl("javascript:beginPollingScrollState()");
			for (InteractiveView view : interactiveViews) {
				// Video containers are skipped here; they are shown when their video plays or
				// autoplays, through playVideo and the completion listener.
				if (view instanceof HTML5ReplacementVideoViewContainer) {
				} else {
					view.notifyWillAppear();
				}
			}

			// Clear the focus of the hidden immediate elements.
			loadUrl("javascript:document.body.focus()");
			loadUrl("javascript:removeDocumentJigger()");

			if (mPage.stateData != null) {
				loadUrl("javascript:loadPageState(window.javascriptHandler.getPageState())");
			}
		} else {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					scheduleInteractiveElements();
				}
			}, 100);
		}
	}

	/**
	 * Counterpart of scheduleInteractiveElements, run without waiting for load. It also removes
	 * the highlight of the last search term, which highlightSearchTerm stored.
	 */
	public void finishInteractiveElements() {
		loadUrl("javascript:stopPollingScrollState()");
		loadUrl("javascript:offScreen()");
		for (InteractiveView view : interactiveViews) {
			view.notifyWillDisappear();
		}
        if (searchTerm != null) {
            loadUrl("javascript:unhighlightAll('" + escapeForJsString(searchTerm) + "')");
        }
	}

    /**
     * The term is stored at once so finishInteractiveElements can remove the highlight later. Once
     * loaded, the highlight script runs after 500 ms; before that the call retries itself every
     * 100 ms.
     */
    public void highlightSearchTerm(final String searchTerm) {
        this.searchTerm = searchTerm;
        if (isLoaded) {
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadUrl("javascript:highlightAll('" + escapeForJsString(searchTerm) + "')");
                }
            }, 500);

        } else {
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    highlightSearchTerm(searchTerm);
                }
            }, 100);
        }
    }

	/**
	 * Same waiting pattern as highlightSearchTerm: the page scrolls to the element with this id
	 * 500 ms after the page has loaded.
	 */
	public void handleAnchor(final String anchorId) {
		if (isLoaded) {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					loadUrl("javascript:PR.Bridge.animateToElement('" + escapeForJsString(anchorId) + "')");
				}
			}, 500);

		} else {
			postDelayed(new Runnable() {

				@Override
				public void run() {
					handleAnchor(anchorId);
				}
			}, 100);
		}
	}

	// ************* PRIVATE METHODS *************

	// Escapes a value for use inside a single-quoted javascript string literal.
	private static String escapeForJsString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added before quotes are not
		// doubled again; for example it's becomes it\'s. A null value stays null.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * The widget text must be a JSON array; a top-level value of any other kind fails the cast
	 * with a ClassCastException.
	 */
	private void addWidgets(String jsonString) throws JSONException {
		JSONTokener jsonTokener = new JSONTokener(jsonString);
		JSONArray widgetArray = (JSONArray) jsonTokener.nextValue();
		for (int i = 0; i < widgetArray.length(); i++) {
			JSONObject object = widgetArray.getJSONObject(i);
			addWidget(object);
		}
	}

	/**
	 * getString throws JSONException when "type" is missing. Types other than the three handled
	 * here are skipped with no error.
	 */
	private void addWidget(JSONObject jsonObject) throws JSONException {
		String type = jsonObject.getString("type");
		if (type != null) {
			if (type.equals("video")) {
				addVideoWidget(jsonObject);
			} else if (type.equals("image-widget")) {
				addImageWidget(jsonObject);
			} else if (type.equals("image360")) {
				addThreeSixty(jsonObject);
			}
		}
	}

	/**
	 * Video widgets get the issue and page details from the delegate when one is set. When the
	 * video does not autoplay, its poster is added after it, so the poster is drawn above the
	 * video.
	 */
	private void addVideoWidget(JSONObject jsonObject) throws JSONException {
		Log.i(TAG, "Found Video Widget");
		WidgetInlineVideoView videoView = new WidgetInlineVideoView(getContext(), jsonObject, pagePath);
		addView(videoView, videoView.getLayoutParams());
		interactiveViews.add(videoView);
		if (delegate != null) {
			videoView.setIssue(delegate.getIssue());
            videoView.setPageId(delegate.getPageIdentifier());
			videoView.setPageNumber(delegate.getPageNumber());
		}
		if (!videoView.autoplay()) {
			WidgetImageView poster = videoView.getPosterImageView();
			if (poster != null) {
				addView(poster, poster.getLayoutParams());
			}
		}
	}

	/**
	 * Image widgets are only added as views; they are not in interactiveViews, so they get no
	 * appear or disappear calls.
	 */
	private void addImageWidget(JSONObject jsonObject) throws JSONException {
		WidgetImageView imageView = new WidgetImageView(getContext(), jsonObject, pagePath);
		addView(imageView, imageView.getLayoutParams());
	}

    private void addThreeSixty(JSONObject jsonObject) throws JSONException {
        Widget360ImageView three60 = new Widget360ImageView(getContext(), jsonObject, pagePath, 1, true);
        addView(three60);
        interactiveViews.add(three60);
    }

	// Extracts the widget JSON placed between the widget start and end markers.
	private String parseWidgetString(String str) {
		String result = null;
		int ws = str.indexOf(WIDGET_START_MARKER);
		if (ws != -1) {
			ws += WIDGET_START_MARKER.length();
			int we = str.indexOf(WIDGET_END_MARKER, ws);
			result = str.substring(ws, we).trim();
		}
		return result;
	}

	/**
	 * readLine drops line breaks, so the lines are joined with no separator. Every "</body>" is
	 * replaced by the style block, the helper scripts from the app's js folder and a PR.notifyApp
	 * function that forwards strings to the bridge, followed by a new closing body tag. A page
	 * with no closing body tag gets none of this.
	 */
	private String loadDataWithAndroidScriptExtensions(File pageFile) throws Exception {

		// Parse the String to insert the magic JavaScript
		StringBuilder builder = new StringBuilder();
		FileReader fr = new FileReader(pageFile);
		BufferedReader br = new BufferedReader(fr);
		String line;
		try {
			while ((line = br.readLine()) != null) {
				builder.append(line);
			}
		} finally {
			br.close();
		}

		StringBuilder jscriptBuilder = new StringBuilder();
		jscriptBuilder.append("<style type=\"text/css\">");
		jscriptBuilder.append("  * { -webkit-tap-highlight-color: rgba(0,0,0,0); }");
		jscriptBuilder.append("  .gone { visibility: hidden; }");
		jscriptBuilder.append("</style>");
		String path = AppStudioCore.getInstance().getAppStudioFilesDirectory(null) + File.separator
				+ getContext().getString(R.string.js_folder) + File.separator;
		jscriptBuilder.append("<script type='text/javascript' src='");
		jscriptBuilder.append(path);
		jscriptBuilder.append("poll_can_scroll.js'></script>");
		jscriptBuilder.append("<script type='text/javascript' src='");
		jscriptBuilder.append(path);
		jscriptBuilder.append("play_video.js'></script>");
        if (isPaged) {
            jscriptBuilder.append("<script type='text/javascript' src='");
            jscriptBuilder.append(path);
            jscriptBuilder.append("page_stack_helper.js'></script>");
        }
		jscriptBuilder.append("<script type='text/javascript'>");
		jscriptBuilder.append("    PR.notifyApp = function(str) {");
		jscriptBuilder.append("        window.javascriptHandler.handleNotification(str);");
		jscriptBuilder.append("    }");
		jscriptBuilder.append("</script></body>");
		String str = builder.toString();
		str = str.replace("</body>", jscriptBuilder.toString());


		// On smartphones pages that turn off user scaling in their viewport have it turned on
		// again, so the user can pinch-zoom.
		if(AppStudioCore.getInstance().isSmartPhone()) {
			str = str.replace("user-scalable=no", "user-scalable=yes");
		}

		AppStudioCore instance = AppStudioCore.getInstance();
		// The core gets the last chance to change the page text before it is loaded.
		return instance.appSpecificPageMunge(pageFile, str);
	}

	public void setDelegate(AppStudioWebViewDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Methods marked JavascriptInterface are called by page script on the WebView's bridge thread,
	 * not the UI thread. This is why view work is posted and notifications go through a Handler.
	 */
	public class JavascriptHandler {
		/**
		 * Set by setValue and read through getValue; the view itself does not read them.
		 */
		public boolean called = false;
		public boolean value;

		@JavascriptInterface
		public void setValue(boolean value) {
			called = true;
			this.value = value;
		}

		@JavascriptInterface
		public boolean getValue() {
			return value;
		}

		@JavascriptInterface
		public void notifyAppCanScroll(boolean canScroll) {
			mAppCanScroll = canScroll;
		}

		/**
		 * Wraps the string in a Message so javascriptHandlerCallback handles it on the thread that
		 * created the view, which is where delegate calls must run.
		 */
		@JavascriptInterface
		public void handleNotification(String notification) {
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString(NOTIFICATION_KEY, notification);
			msg.setData(data);
			javascriptHandlerCallback.sendMessage(msg);
		}

		@JavascriptInterface
		public void videoDefinition(final String json, final String videoId, final String x, final String y) {
			final int finalX = getInteger(x, 0);
			final int finalY = getInteger(y, 0);

			post(new Runnable() {
				@Override
				public void run() {
					try {
						HTML5ReplacementVideoView html5Video = new HTML5ReplacementVideoView(getContext(), getWebView(), json,
								finalX, finalY,
								pagePath);
						handleHtml5Video(html5Video, videoId);
						html5Video.notifyWillAppear();
					} catch (Exception e) {
						Log.e(TAG, "Failed to create video view", e);
					}
				}
			});
		}

		/**
		 * Returns def for null or unparseable input; for example "12.5" fails Integer.parseInt, is
		 * logged, and gives 0.
		 */
		private int getInteger(String x, int def) {
			int finalX = def;
			if (x != null) {
				try {
					finalX = Integer.parseInt(x);
				} catch (Exception e)  {
					Log.w(TAG, "Failed to parse int - " + e.getMessage());
				}
			}
			return finalX;
		}

		@JavascriptInterface
		public void playVideo(final String videoId, String xStr, String yStr, String widthStr, String heightStr) {

			final int finalX = getInteger(xStr, 0);
			final int finalY = getInteger(yStr, 0);
			final int finalW = getInteger(widthStr, 0);
			final int finalH = getInteger(heightStr, 0);

			post(new Runnable() {
				@Override
				public void run() {
			try {
				final HTML5ReplacementVideoView videoView = html5Videos.get(videoId);
				final HTML5ReplacementVideoViewContainer container = html5VideoContainer.get(videoId);
				if (videoView != null && container != null) {
					container.post(new Runnable() {

						@Override
						public void run() {

							videoView.setBounds(finalX, finalY, finalW, finalH);
							container.setLayoutParams(videoView.getContainerLayoutParams());
							videoView.notifyPlay();
                            container.notifyWillAppear();
						}
					});
				}
                dismissPreviousHtml5Videos(videoId);
			} catch (Exception e) {
				Log.w(TAG, "Failed to start video", e);
			}
				}
			});
		}

        @JavascriptInterface
        public String getPageState() {
            String data = mPage.stateData;
            // Never hand null to the page script.
            if (data == null) {
                data = "";
            }
            return data;
        }
	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds the view, normally the main thread.
	 */
	private Handler javascriptHandlerCallback = new Handler() {

		private static final String FEATURES = "features://";
		private static final String VIDEO = "video://";
		private static final String OPEN_IMAGE = "openImage://";
		private static final String MAIL_TO = "mailto:";
		private static final String HTTP = "http://";
		private static final String RESET_STATE = "resetstate://";
		private static final String SAVE_STATE = "savestate://";
		private static final String ARTICLE_BY_ID = "articleById://";
		private static final String HTTPS = "https://";
		private static final String AUDIO = "audio://";
		private static final String INLINE_AUDIO = "inlineAudio://";
		private static final String INLINE_VIDEO = "inlineVideo://";
		private static final String HTML5_VIDEO = "html5Video://";
		private static final String NO_PREFIX_HTML5_VIDEO = "{\"x\":";
		private static final String LOCAL_RESOURCE = "localResource://";
		private static final String GEO_LOCATION = "geolocation://";
		private static final String SHOPPING_LIST = "custom://shoppingList?json=";
		private static final String UA_TAG = "tag://";
		private static final String CHANGE_PAGE_NEXT = "changePage://next";
		private static final String CHANGE_PAGE_PREV = "changePage://previous";
		private static final String NAVIGATE_TO = "navigateTo://";
		private static final String TEL = "tel:";
		private static final String GALLERY = "gallery://";
		private static final String INTERNAL_BACK_TO_STORE = "internal://issues";
		private static final String SCREEN_SHOT = "screenshot://";
		private static final String REPORTING = "reporting://";
		private static final String POP_UP = "layer://";
		private static final String HOT_SPOT = "hotspot://";
		private static final String FLIP = "flip://";

		@Override
		public void handleMessage(Message msg) {
			String notification = msg.getData().getString(NOTIFICATION_KEY);
			handleNotification(notification);
		}

		// Every notification first goes to receivedJavascriptNotification, then the first matching
		// branch wins. Most payloads are the text after the prefix. Some are URL-decoded as UTF-8,
		// so "a+b%2Fc" becomes "a b/c". CHANGE_PAGE_NEXT and CHANGE_PAGE_PREV must match exactly.
		// Strings that match no prefix are only reported. When there is no delegate nothing
		// happens at all, including saving state.
		public void handleNotification(String url) {
			Log.v(TAG, "handleNotification: " + url);
			if (delegate != null) {

				delegate.receivedJavascriptNotification(url);

				if (url.startsWith(ARTICLE_BY_ID)) {
					delegate.hyperlink(AppStudioWebView.this, url.substring(ARTICLE_BY_ID.length()));
				} else if (url.startsWith(AUDIO)) {
					String str = url.substring(AUDIO.length());
					if (!TextUtils.isEmpty(str)) {
						delegate.audio(AppStudioWebView.this, str);
					} else {
						delegate.pauseAudio(AppStudioWebView.this);
					}
				} else if (url.startsWith(INLINE_AUDIO)) {
					String audioUrl = url.substring(INLINE_AUDIO.length());
					try {
						audioUrl = URLDecoder.decode(audioUrl, "UTF-8");
						handleInlineAudioPath(audioUrl);
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "UnsupportedEncodingException" + e);
					}
				} else if (url.startsWith(OPEN_IMAGE)) {
					delegate.openImage(AppStudioWebView.this, url.substring(OPEN_IMAGE.length()));
				} else if (url.startsWith(GEO_LOCATION)) {
					handleGeoLocationNotification(url);
				} else if (url.startsWith(MAIL_TO)) {
					delegate.handleMailTo(url);
				} else if (url.startsWith(HTTP) || url.startsWith(HTTPS)) {
					delegate.handleWebLink(url);
				} else if (url.startsWith(LOCAL_RESOURCE)) {
					delegate.localResource(AppStudioWebView.this, url.substring(LOCAL_RESOURCE.length()));
				} else if (url.startsWith(INLINE_VIDEO)) {
					String videoUrl = url.substring(INLINE_VIDEO.length());
					if (!TextUtils.isEmpty(videoUrl)) {

						try {
							videoUrl = URLDecoder.decode(videoUrl, "UTF-8");
							delegate.handInlineVideo(videoUrl);
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "UnsupportedEncodingException" + e);
						}
					}
				} else if (url.startsWith(HTML5_VIDEO)) {
					String json = url.substring(HTML5_VIDEO.length());
					processHtml5Video(json);
				} else if (url.startsWith(NO_PREFIX_HTML5_VIDEO)) {
					processHtml5Video(url);
				} else if (url.startsWith(SHOPPING_LIST)) {
					try {
						String jsonData = URLDecoder.decode(url.substring(SHOPPING_LIST.length()), "UTF-8");
						delegate.handleShoppingList(jsonData);
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "UnsupportedEncodingException" + e);
					}
				} else if (url.startsWith(UA_TAG)) {
					String jsonData = url.substring(UA_TAG.length());
					delegate.handleTags(jsonData);
				} else if (url.equals(CHANGE_PAGE_NEXT)) {
					delegate.nextPage();
				} else if (url.equals(CHANGE_PAGE_PREV)) {
					delegate.previousPage();
				} else if (url.startsWith(NAVIGATE_TO)) {
					delegate.navigateTo(url.substring(NAVIGATE_TO.length()));
				} else if (url.startsWith(SAVE_STATE)) {
					String jsonData = url.substring(SAVE_STATE.length());
					if (mPage != null) {
						try {
							jsonData = URLDecoder.decode(jsonData, "UTF-8");
							mPage.saveState(jsonData);
						} catch (UnsupportedEncodingException e) {
							Log.w(TAG, "Failed to decode state json." + jsonData, e);
						}
					}
				} else if (url.startsWith(RESET_STATE)) {
					resetPageState();
				} else if (url.startsWith(GALLERY)) {
					delegate.imageSlideShow(url.substring(GALLERY.length()));
				} else if (url.startsWith(INTERNAL_BACK_TO_STORE)) {
					delegate.backToStorePage();
				} else if (url.startsWith(VIDEO)) {
					try {
						String videoUrl = URLDecoder.decode(url.substring(VIDEO.length()), "UTF-8");
						delegate.handInlineVideo(videoUrl);
					} catch (UnsupportedEncodingException e) {
						Log.w(TAG, "UnsupportedEncodingException ", e);
					}
				} else if (url.startsWith(FEATURES)) {
					String featureJson = url.substring(FEATURES.length());
					try {
						featureJson = URLDecoder.decode(featureJson, "UTF-8");
						handleFeatures(featureJson);
					} catch (UnsupportedEncodingException e) {
						Log.w(TAG, "Failed to decode features json." + featureJson, e);
					}
				} else if (url.startsWith(SCREEN_SHOT)) {
					delegate.takeScreenShot();
				} else if (url.startsWith(TEL)) {
					delegate.startPhoneCall(url);
				} else if (url.startsWith(POP_UP)) {
					delegate.popupWidget(url.substring(POP_UP.length()));
				} else if (url.startsWith(HOT_SPOT)) {
					delegate.hotSpotWidget(url.substring(HOT_SPOT.length()));
				} else if (url.startsWith(FLIP)) {
					delegate.flipWidget(url.substring(FLIP.length()));
				} else if (url.startsWith(REPORTING)) {
					String featureJson = url.substring(REPORTING.length());
					try {
						featureJson = URLDecoder.decode(featureJson, "UTF-8");
						delegate.reportingWidget(featureJson, pagePath);
					} catch (UnsupportedEncodingException e) {
						Log.w(TAG, "Failed to decode features json." + featureJson, e);
					}
				}
			}
		}

		// Gives the delegate a decision in every case, false by default. "none" falls back to
		// comparing the issue's last-modified time with the constant release date; a JSON object
		// uses its android_ha value when present. Any failure, including a non-object value or a
		// database error, is logged and leaves the value false.
		public void handleFeatures(String jsonData) {
			Boolean hardwareAcceleration = false;
			try {
				if (!"none".equals(jsonData)) {
					JSONTokener jsonTokener = new JSONTokener(jsonData);
					JSONObject featureObj = (JSONObject) jsonTokener.nextValue();
					if (featureObj.has("android_ha")) {
						hardwareAcceleration = featureObj.getBoolean("android_ha");
					}
				} else {
					// No feature data: only use hardware acceleration if the issue
					// was modified after the HA widget release date.
					Issue issue = mPage.getIssue();
					issue.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
					Date lastModified = issue.getLastModified();
					if (lastModified != null && lastModified.getTime() > Constants.HA_WIDGET_RELEASE_DATE) {
						hardwareAcceleration = true;
					}

				}
			} catch (Throwable e) {
				Log.w(TAG, "Failed to decode page feature json: " + jsonData, e);
			}
			delegate.setHardwareAccelerationState(hardwareAcceleration);
		}

		// Clears the saved state and reloads the page from a path looked up again in the database,
		// so the page starts fresh; load failures are only logged.
		public void resetPageState() {
			if (mPage != null) {
				mPage.saveState(null);
				try {
					String pagePath = mPage.getPagePath(getContext(),
							AppStudioCore.getInstance().getReadableDatabase(), mPage.getIssue());
					reLoadPage(pagePath);
				} catch (DatabaseException e) {
					Log.w(TAG, "DatabaseException ", e);
				} catch (Exception e) {
					Log.w(TAG, "Exception ", e);
				}
			}
		}

		// Runs on the UI thread. The JSON is used as its own id: "toggle" is rewritten to "play"
		// so that a toggle message finds the video created by the matching play message. The
		// action still comes from the original JSON. A toggle with no matching video does nothing.
		// A video that is fullscreen or has a zero configured width or height is handed to the
		// delegate as an inline video and never added here. Otherwise it is added once, then
		// toggled or played.
		private void processHtml5Video(final String json) {
			post(new Runnable() {

				@Override
				public void run() {
					// Determine the action
					String action = "play";
					try {
						JSONTokener jsonTokener = new JSONTokener(json);
						JSONObject videoObject = (JSONObject) jsonTokener.nextValue();
						if (videoObject.has("action")) {
							action = videoObject.getString("action");
						}
					} catch (Exception e) {
						// A JSON parse failure is rethrown as a RuntimeException from the posted
						// runnable, on the UI thread.
						throw new RuntimeException("Failed to parse Video action.", e);
					}

					// The declared json carries the action; replacing "toggle" with "play"
					// lets it match a previously configured video. The 'newVideo' flag
					// tells whether the video is being created, so that it can be added
					// to the view hierarchy.
					String newJson = json.replace("toggle", "play");
					HTML5ReplacementVideoView html5Video = html5Videos.get(newJson);
					boolean newVideo = html5Video == null;

					if (html5Video == null && action.equals("play")) {
						html5Video = new HTML5ReplacementVideoView(getContext(),
								getWebView(), newJson, pagePath);
					}

					if (html5Video != null) {
						if (html5Video.isFullscreen()
								|| html5Video.getConfiguredWidth() == 0 || html5Video.getConfiguredHeight() == 0) {
							String unresolvedSource = html5Video.getUnresolvedSrc();
							delegate.handInlineVideo(unresolvedSource);
						} else {

							if (newVideo) {
								handleHtml5Video(html5Video, newJson);
							}

							if (action.equals("toggle")) {
								if (html5Video.isPlaying()) {
									html5Video.pause();
								} else {
									html5Video.start();
								}
							} else {
								html5Video.notifyPlay();
							}
						}
					}
				}
			});
		}

		private void handleInlineAudioPath(String audioUrl) {
			delegate.inlineAudio(audioUrl);
		}

		// Parameters are read from the query string; pairs that do not split into exactly one name
		// and value, such as "flag" or "a=b=c", are skipped. One exact lat string is compared as
		// text and mapped to a fixed pair. Other values go through Float, so lat "40" and lon "2"
		// give "40.0 2.0". Without both lat and lon the url is only logged.
		private void handleGeoLocationNotification(String url) {
			String geoPoint = null;
			int qMark = url.indexOf("?");
			if (qMark != -1) {
				String[] stuff = url.substring(qMark + 1).split("&");
				Map<String, String> params = new HashMap<String, String>();
				for (String param : stuff) {
					String[] nvp = param.split("=");
					if (nvp.length == 2) {
						params.put(nvp[0], nvp[1]);
					}
				}

				String latStr = params.get("lat");
				String lonStr = params.get("lon");
				if (latStr != null && lonStr != null) {
					if ("51.281251".equals(latStr)) {
						geoPoint = "51.281251 -1.069483";
					} else {
						float lat = Float.parseFloat(latStr);
						float lon = Float.parseFloat(lonStr);
						geoPoint = lat + " " + lon;
					}
				}
			}

			if (geoPoint != null) {
				delegate.geoLocation(AppStudioWebView.this, geoPoint);
			} else {
				Log.w(TAG, "Failed to parse a GeoPoint from url: " + url);
			}
		}
	};

    /**
     * The video sits inside a transparent container that is added to this view with the
     * container's layout params. Both views are added to interactiveViews so they get appear and
     * disappear calls. They are added to the id maps only when videoId is not null. Every other
     * tracked video is then dismissed.
     */
    private void handleHtml5Video(final HTML5ReplacementVideoView html5Video, final String videoId) {
        // Create and configure the video view and its container.
        final HTML5ReplacementVideoViewContainer container = new HTML5ReplacementVideoViewContainer(getContext());
        container.setBackgroundColor(Color.TRANSPARENT);
        container.addView(html5Video, html5Video.getVideoViewLayoutParams());
        this.addView(container, html5Video.getContainerLayoutParams());
        interactiveViews.add(container);
        interactiveViews.add(html5Video);
        if (delegate != null) {
            html5Video.setIssue(delegate.getIssue());
            html5Video.setPageId(delegate.getPageIdentifier());
            html5Video.setPageNumber(delegate.getPageNumber());
        }

        // Videos without an id are not tracked.
        if (videoId != null) {
            html5Videos.put(videoId, html5Video);
            html5VideoContainer.put(videoId, container);
        }

        // Show or hide the container as the video autoplays or completes,
        // and report video starts to the delegate.
        html5Video.setOnVideoCompletionListener(new HTML5ReplacementVideoView.OnHTML5ReplacementVideoListener() {

            @Override
            public void onVideoCompletion() {
                container.notifyWillDisappear();
            }

            @Override
            public void onAutoPlay() {
                container.notifyWillAppear();
            }

            @Override
            public void onVideoStart(String videoSrc) {
                // This callback uses the delegate without a null check, unlike the setup above.
                delegate.html5ReplacementVideo(videoSrc);
            }
        });
        dismissPreviousHtml5Videos(videoId);
    }

    /**
     * Tells every tracked video except videoId to disappear. With a null videoId none of the keys
     * match, so all tracked videos are dismissed; keys are never null because handleHtml5Video
     * stores only non-null ids.
     */
    public void dismissPreviousHtml5Videos(String videoId) {
        // Pause any previous videos
        for (Map.Entry<String, HTML5ReplacementVideoView> entry : html5Videos.entrySet()) {
            String exVideoId = entry.getKey();
            HTML5ReplacementVideoView exVideoView = entry.getValue();
            if (!exVideoId.equals(videoId)) {
                exVideoView.notifyWillDisappear();
            }
        }
    }

    public boolean isLoaded() {
        return isLoaded;
    }

	public boolean isPaged() {
		return isPaged;
	}
}
