/*
 * Presents the pages of one issue in a ViewPager and acts as the delegate for the web views inside
 * those pages. It turns requests raised by page content into navigation, intents and analytics
 * events. Those requests include links, audio, video, images, mail, phone numbers, screenshots and
 * widget reports. The pager is bound to either a reader activity or a TOC activity through one of
 * the initializeWithIssue overloads, and many handlers branch on which one is set. In the reader,
 * links move the pager in place; in the TOC, they usually return a result and finish the activity.
 * mPagerAdapter is created only by initializeWithIssue, so most navigation calls need that step
 * first, while history calls need onFinishInflate to have run.
 */
package com.bririlin.appstudio.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.ImageViewActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SlideShowActivity;
import com.bririlin.appstudio.activities.TocViewActivity;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.PageEmailShare;
import com.bririlin.appstudio.util.QASPermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AppStudioViewPager extends ViewPager implements AppStudioWebView.AppStudioWebViewDelegate {
    private static final String TAG = AppStudioViewPager.class.getSimpleName();

    /**
     * Fetched in onFinishInflate, so it stays null for a pager built in code through the
     * constructors alone; onBackPressed and clearHistory dereference it.
     */
    private HistoryManager historyManager;
    /**
     * Cached handle, read through getDb, which replaces it whenever it is null or has been closed.
     */
    private SQLiteDatabase mDb;
    private OnChangedPageListener mOnChangedPageListener;
    /**
     * At most one of mParentActivity and mTocActivity is set, depending on the initializeWithIssue
     * overload called; handlers test mParentActivity != null to choose reader behaviour over TOC
     * behaviour.
     */
    private PageViewActivity mParentActivity;
    private TocViewActivity mTocActivity;
    
    protected Issue mIssue;
    /**
     * Assigned in initializeWithIssue; setCurrentItem, highlightSearchTerm, handleAnchor and the
     * page getters dereference it without a null check.
     */
    protected AppStudioViewPagerAdapter mPagerAdapter;

    /**
     * Set when an html5video report arrives with action "play"; each later report subtracts it
     * from the current time to give the elapsed milliseconds sent to the tracker.
     */
    private long mHtml5VideoStartTime = 0;
    /**
     * Both values are written by startVideoPlayActivity and exposed only through getVideoStartTime
     * and getWebVideoUrl.
     */
    private long mVideoStartTime = 0;
    private String mWebVideoUrl = null;
    
    /**
     * Direction of a selection change, as classified by onPageSelected from the old and new
     * indexes.
     */
    public enum PageChangeType {
        FIRST_SELECTION,
        LEFT,
        RIGHT,
        JUMP_LEFT,
        JUMP_RIGHT
    }
    
    /**
     * onChangePage is fired from onPageSelected with the direction, and onChangedPage from
     * finishUpdate with the page that ended up selected.
     */
    public interface OnChangedPageListener {
        public void onChangePage(PageChangeType type);
        public void onChangedPage(Page page, int pageIndex, boolean invokedByHistory, boolean pushHistory);
    }

    public AppStudioViewPager(Context context) {
        super(context);
    }
    
    public AppStudioViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception needs both conditions: the current web view must allow the app to scroll,
        // and ViewPager's own logic must want the gesture. With no adapter or no current web view,
        // only the second condition applies.
        boolean ret = true;
        if(mPagerAdapter != null) {
            AppStudioWebView appStudioWebView = mPagerAdapter.currentWebView();
            if(appStudioWebView != null) {
                ret = appStudioWebView.appCanScroll();
            }
        }
        boolean inter = false;
        if (ret) {
            try {
                inter = super.onInterceptTouchEvent(ev);
            } catch (Throwable ex) {
                // An exception from the ViewPager internals is logged and counts as no
                // interception, so the touch falls through to the child view instead of crashing.
                Log.w(TAG, "Problem in view pager internals touch handling : " + ex.getMessage());
            }
        }
        ret &= inter;
        return ret;
    }

    public void setOnChangedPageListener(OnChangedPageListener listener) {
        mOnChangedPageListener = listener;
    }

    protected SQLiteDatabase getDb() {
        // Reopens through the core's readable database when the cached handle has been closed, so
        // callers always get an open handle.
        if((mDb == null) || (!(mDb.isOpen()))) {
            mDb = AppStudioCore.getInstance().getReadableDatabase();
        }
        return mDb;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        historyManager = AppStudioCore.getInstance().getHistoryManager();
    }
    
    /**
     * Reader only: requests a toggle of the action bar after 500 ms.
     * receivedJavascriptNotification can cancel that pending toggle; under the TOC, nothing
     * happens.
     */
    public void handleSimpleTap() {
        if(mParentActivity != null){
            mParentActivity.requestToggleActionBarDelayed(500L);
        }
    }
    public boolean isTocActivity(){
        return mTocActivity != null;
    }

    /**
     * The reader hides its bar after a delay; in every other case the TOC activity is asked to
     * toggle with the flag true, whereas showActionBar passes false.
     */
    public void hideActionBar(){
        if(mParentActivity != null){
            mParentActivity.requestHideActionBarDelayed(500L);
        }else{
            mTocActivity.requestToggleActionBarDelayed(500L, true);
        }
    }

    /**
     * Only the TOC activity is affected; in the reader this does nothing.
     */
    public void showActionBar(){
        if(mTocActivity != null) {
            mTocActivity.requestToggleActionBarDelayed(500L, false);
        }
    }

    /**
     * Both this method and handleAnchor forward to the web view of the page currently shown, and
     * do nothing when no web view is available.
     */
    public void highlightSearchTerm(String term) {
        AppStudioWebView appStudioWebView = mPagerAdapter.currentWebView();
        if(appStudioWebView != null) {
            appStudioWebView.highlightSearchTerm(term);
        }
    }

    public void handleAnchor(String anchorId) {
        AppStudioWebView appStudioWebView = mPagerAdapter.currentWebView();
        if(appStudioWebView != null) {
            appStudioWebView.handleAnchor(anchorId);
        }
    }
    
    /**
     * pageIndex is the previously selected index (-1 before any selection) and position is the new
     * one. For example, 3 to 4 gives diff -1 (RIGHT), 3 to 7 gives -4 (JUMP_RIGHT), and 5 to 4
     * gives 1 (LEFT). A diff of 0 matches no branch, so the listener receives null.
     */
    protected void onPageSelected(final int pageIndex, final int position) {
        if (mOnChangedPageListener != null) {
            PageChangeType changeType = null;
            final int diff = pageIndex - position;
            if (pageIndex == -1) {
                changeType = PageChangeType.FIRST_SELECTION;
            } else if (diff == -1) {
                changeType = PageChangeType.RIGHT;
            } else if (diff < -1) {
                changeType = PageChangeType.JUMP_RIGHT;
            } else if (diff == 1) {
                changeType = PageChangeType.LEFT;
            } else if (diff > 1) {
                changeType = PageChangeType.JUMP_LEFT;
            }
            mOnChangedPageListener.onChangePage(changeType);
        }        
    }
    
    /**
     * Forwards the completed change, with its history flags untouched, to the listener, if one is
     * set.
     */
    protected void finishUpdate(Page page, int pageIndex, boolean invokedByHistory, boolean pushHistory) {
        if (mOnChangedPageListener != null) {
            mOnChangedPageListener.onChangedPage(page, pageIndex, invokedByHistory, pushHistory);
        }
    }

    /**
     * The adapter rebuilds its pages and returns the index to show. The pager then reselects that
     * page by identifier with a history push before it notifies the adapter that its data changed.
     */
    public void updateAdapter(boolean newElement) {
        int index = mPagerAdapter.updatePagerAdapter(this, getDb(), newElement);
        Page p = ((AppStudioViewPagerAdapter) getAdapter()).getPage(index);
        setPageByIdentifier(p.getIdentifier(), true);
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Reader variant: the adapter is attached before setCurrentItem, because the overridden
     * setCurrentItem calls into mPagerAdapter.
     */
    public void initializeWithIssue(PageViewActivity parentActivity, String issueId) {
        mParentActivity = parentActivity;
        Issue issue = Issue.issueForIdentifier(getDb(), issueId, true);
        mIssue = issue;
        mPagerAdapter = new AppStudioViewPagerAdapter(this, mIssue, getDb(), false);
        setAdapter(mPagerAdapter);
        
        // Right-to-left issues open on the last item; for example, with 20 pages, the pager starts
        // at index 19.
        if (Constants.RIGHT_TO_LEFT.equals(mIssue.getDirection())) {
            setCurrentItem((mPagerAdapter.getCount() - 1));
        }
    }
    /**
     * TOC variant: it differs from the reader overload only in the activity field it fills and the
     * true flag handed to the adapter.
     */
    public void initializeWithIssue(TocViewActivity parentActivity, String issueId) {
        mTocActivity = parentActivity;
        Issue issue = Issue.issueForIdentifier(getDb(), issueId, true);
        mIssue = issue;

        mPagerAdapter = new AppStudioViewPagerAdapter(this, mIssue, getDb(), true);
        setAdapter(mPagerAdapter);

        if (Constants.RIGHT_TO_LEFT.equals(mIssue.getDirection())) {
            setCurrentItem((mPagerAdapter.getCount() - 1));
        }
    }
    
    /**
     * Pops the history and peeks at the entry now on top. When the history is empty, a null id
     * makes setPageByIdentifier return false, which tells the caller that the back press was not
     * consumed here.
     */
    public boolean onBackPressed() {
        String prevPageId = historyManager.popAndPeekPageId();
        return setPageByIdentifier(prevPageId, false);
    }
    
    public void clearHistory() {
        historyManager.clearHistory();
    }
    
    /**
     * This method and startInteractiveElements are safe to call before initialization, because
     * each checks that the adapter exists.
     */
    public void stopInteractiveElements() {
        if (mPagerAdapter != null) {
            mPagerAdapter.stopInteractiveElements();
        }
    }
    
    public void startInteractiveElements() {
        if (mPagerAdapter != null) {
            mPagerAdapter.startInteractiveElements();
        }
    }
    
    public boolean isPagerAdapterAvailable() {
        return mPagerAdapter != null;
    }
    
    @Override
    public void setCurrentItem(int item) {
        // The target is noted on the adapter before super runs, so the adapter already knows the
        // destination when ViewPager performs the switch and reports it.
        mPagerAdapter.noteTargetItem(item);
        super.setCurrentItem(item);
    }
    
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        mPagerAdapter.noteTargetItem(item);
        super.setCurrentItem(item, smoothScroll);
    }
    
    /**
     * Defaults to recording the move in the history.
     */
    public void setCurrentPage(Page page) throws Exception {
        setCurrentPage(page, true);
    }
    
    public void setCurrentPage(Page page, boolean pushInHistory) throws Exception {
        // The adapter's third flag is passed as false here.
        mPagerAdapter.setCurrentPage(page, pushInHistory, false);
    }

    public Page getCurrentPage() {
        return mPagerAdapter.getCurrentPage();
    }

    public int getCurrentPageIndex() {
        return mPagerAdapter.getCurrentPageIndex();
    }

    public boolean setPageByIdentifier(String pageId, boolean pushInHistory) {
        return setPageByIdentifier(pageId, pushInHistory, false);
    }
    
    /**
     * Returns false only for a null id. An exception from the adapter is logged, not rethrown, and
     * leaves the result true.
     */
    public boolean setPageByIdentifier(String pageId, boolean pushInHistory, boolean invokedByHistory) {
        boolean ret = true;
        if (pageId == null) {
            ret = false;
        } else  {
            try {
                mPagerAdapter.setCurrentPageByIdentifier(pageId, pushInHistory, invokedByHistory);
            } catch (Exception e) {
                Log.e(TAG, "Failed to set a page by identifier.", e);
            }
        }
        return ret;
    }
    
    @Override
    public void receivedJavascriptNotification(final String data) {
        if(mParentActivity != null) {
            mParentActivity.cancelPendingToggleActionBar();
        }
    }
    
    @Override
    public void hyperlink(AppStudioWebView appStudioWebView, String data) {
        // A plain hyperlink carries only an article id; it is resolved within the current issue
        // with page hint 1 and no anchor.
        hyperlink(data, 1, null);
    }
    
    /**
     * Resolves a cross-issue link through a fresh readable database. The link is followed only
     * when the issue is known and installed; otherwise a toast explains which case applies.
     */
    private void hyperlink(String issueid, String articleid, int hint, String anchor) {
        final Issue issue = Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), issueid, true);
        if(issue != null) {
            // state 2: the linked issue is installed
            if(issue.getIssueState() == 2) {
                hyperlink(issue, articleid, hint, anchor);    
            } else {
                handleLinkedIssueNotInstalled();
            }
        } else {
            handleLinkedIssueNotAvailable();
        }
    }

    public void handleLinkedIssueNotInstalled() {
        Toast.makeText(getContext(), R.string.issue_not_installed, Toast.LENGTH_LONG).show();
    }

    public void handleLinkedIssueNotAvailable() {
        Toast.makeText(getContext(), R.string.issue_not_available, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Returns the chosen target to whoever started the TOC activity and closes it. A null issue in
     * the extras means the target lies in the current issue.
     */
    public void setActivityResult(String issue, String page, String anchor) {
        Intent res = new Intent();
        res.putExtra("page_view_activity_extra_issue", issue);
        res.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", page);
        res.putExtra("page_view_activity_extra_anchor_id", anchor);
        mTocActivity.setResult(Activity.RESULT_OK, res);
        mTocActivity.finish();
        mTocActivity.overridePendingTransition(R.anim.push_left_out, R.anim.push_left_out);
    }

    /**
     * Looks up the article's page for the current orientation, first within the current issue and
     * then, with the issue cleared, across all issues. The result decides whether the pager moves
     * in place, the reader reloads another issue, or the TOC returns a result.
     */
    private void hyperlink(String articleId, int pageNumberHint, String anchor) {
        Content content = new Content();
        content.setIdentifier(articleId);
        content.setIssue(mIssue);
        try {
            final PageOrientation pageOrientation = PageOrientation.getPageOrientation(this);
            Page p = content.getPageForVariationOnMatchingContent(getDb(), pageOrientation, pageNumberHint);
            if (p == null) {
                // Retry without an issue constraint, so an article id that belongs to another
                // issue can still be found.
                content.setIssue(null);
                p = content.getPageForVariationOnMatchingContent(getDb(), pageOrientation, pageNumberHint);
            }
            if (p != null) {
                Issue issue = p.getIssue();
                // The page's issue is refreshed before its _id is compared, because the issue may
                // be only lazily loaded.
                issue.refreshIfLazy(getDb());
                if (issue._id.equals(mIssue._id)) {
                    if(mParentActivity != null) {/*reader, compare articles*/
                        setCurrentPage(p, true);
                    } else {
                        // In the TOC, the link is followed in place only when it points to the
                        // article already shown; a link to any other article ends the activity
                        // with a result.
                        Page currentPage = ((AppStudioViewPagerAdapter) getAdapter()).getPage(getCurrentPageIndex());
                        String currentArticleId = getArticleId(currentPage);
                        if (articleId.equals(currentArticleId)) {
                            setCurrentPage(p, true);
                        } else {/*TOC, return*/
                            setActivityResult(null, p.identifier, anchor);
                        }
                    }
                } else {
                    if(mParentActivity != null) {
                        // In the reader, a page in a different issue reloads that issue at the
                        // target page instead of moving this pager.
                        mParentActivity.reinitializeIssue(issue.identifier, p.identifier);
                    } else {/*TOC, return*/
                        setActivityResult(issue.identifier, p.identifier, anchor);
                    }
                }
                // The anchor is applied after the page switch, to whichever web view is current at
                // that point.
                if (!TextUtils.isEmpty(anchor)) {
                    handleAnchor(anchor);
                }
            } else {
                Toast.makeText(AppStudioCore.getAppContext(), R.string.article_not_exist, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to hyperlink to an article : " + articleId);
        }
    }
    

    /**
     * Same routing as the article-only overload, but scoped to an issue already checked as
     * installed, with no fallback search when the article is missing.
     */
    private void hyperlink(Issue theIssue, String articleId, int pageNumberHint, String anchor) {
        Content content = new Content();
        content.setIdentifier(articleId);
        content.setIssue(theIssue);
        try {
            final PageOrientation pageOrientation = PageOrientation.getPageOrientation(this);
            Page p = content.getPageForVariationOnMatchingContent(getDb(), pageOrientation, pageNumberHint);
            if (p != null) {
                if (theIssue._id.equals(mIssue._id)) {
                    if(mParentActivity != null) {/*reader, compare articles*/
                        setCurrentPage(p, true);
                    } else {
                        Page currentPage = ((AppStudioViewPagerAdapter) getAdapter()).getPage(getCurrentPageIndex());
                        String currentArticleId = getArticleId(currentPage);
                        if (articleId.equals(currentArticleId)) {
                            setCurrentPage(p, true);
                        } else {/*TOC, return*/
                            setActivityResult(null, p.identifier, anchor);
                        }
                    }
                } else {
                    if(mParentActivity != null) {
                        mParentActivity.reinitializeIssue(theIssue.identifier, p.identifier);
                    } else {/*TOC, return*/
                        setActivityResult(theIssue.identifier, p.identifier, anchor);
                    }
                }
                if (!TextUtils.isEmpty(anchor)) {
                    handleAnchor(anchor);
                }
            } else {
                Toast.makeText(AppStudioCore.getAppContext(), R.string.article_not_exist, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to hyperlink to an article : " + articleId);
        }
    }

    
    @Override
    public void audio(AppStudioWebView appStudioWebView, String data) {
        Log.v(TAG, "Received audio request for asset: " + data);
        try {
            final Context context = getContext();
            // The asset path is resolved relative to the current page; any failure in resolving or
            // playing is logged, not shown.
            final String audioPath = getCurrentPage().resolveRelativePath(data, context, getDb());
            AudioControllerPlayer.playAudio(audioPath, mIssue, getCurrentPageIndex());
        } catch (Exception e) {
            Log.w(TAG, "Could not play audio asset "+data, e);
        }
    }
    
    @Override
    public void pauseAudio(AppStudioWebView appStudioWebView) {
        AudioControllerPlayer.pauseMediaPlayer();
    }

    /**
     * Reads src, loop and action from a JSON command. For example,
     * {"src":"a.mp3","action":"toggle"} while audio is playing gives play false and pauses only
     * that source. With no action key, the command plays.
     */
    @Override
    public void inlineAudio(String data) {
        try {
            JSONTokener tokener = new JSONTokener(data);
            JSONObject jsonObj = (JSONObject) tokener.nextValue();
            String src = null;
            if (jsonObj.has("src")) {
                src = jsonObj.getString("src");
                // An empty src is passed on unresolved.
                if(src != null && src.length() > 0) {
                    src = getCurrentPage().resolveRelativePath(src, getContext(), getDb());
                }
            }
            boolean loop = false;
            if (jsonObj.has("loop")) {
                loop = jsonObj.getBoolean("loop");
            }
            boolean play = true;
            if (jsonObj.has("action")) {
                String action = jsonObj.getString("action");
                // "play" always plays; "toggle" plays only when nothing is playing; any other
                // action pauses.
                play = ("play".equalsIgnoreCase(action) || ("toggle".equalsIgnoreCase(action) && !(AudioControllerPlayer.isPlaying())));  
            }
            if(play) {
                AudioControllerPlayer.playAudioIfNotAlreadyPlaying(src, loop, mIssue, getCurrentPageIndex());
            } else {
                // With a source, only that source is paused; without one, the player is paused
                // outright.
                if(src != null && src.length() > 0) {
                    AudioControllerPlayer.pauseMediaPlayer(src);
                } else {
                    AudioControllerPlayer.pauseMediaPlayer();
                }
            }
        } catch (Throwable th) {
            Log.w(TAG, "Could not handle inline audio: " + data, th);
        }
    }
    
    @Override
    public void openImage(AppStudioWebView appStudioWebView, String data) {
        Log.v(TAG, "Received image request for asset: " + data);        
        try {
            final Context context = getContext();
            String imagePath = data;
            // Absolute http and https URLs are passed to the viewer as given; anything else is
            // treated as a path relative to the current page.
            if (!data.startsWith("http://") && !data.startsWith("https://")) {
                imagePath = getCurrentPage().resolveRelativePath(data, context, getDb());
            }
            Intent imageViewIntent = new Intent(context, ImageViewActivity.class);
            imageViewIntent.putExtra("com.bririlin.appstudio.activities.ImageViewActivity.IMAGE_PATH_KEY", imagePath);
            context.startActivity(imageViewIntent);
            if (AppStudioGATracker.isGAEnabled()) {
                AppStudioCore.getInstance().getGATracker().trackZoomImageEvent(mIssue, imagePath, getCurrentPageIndex());
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not show image "+data, e);
        }
    }
    
    @Override
    public void geoLocation(AppStudioWebView appStudioWebView, String data) {
        Log.v(TAG, "Received geolocation request.");        
        final Intent intent = new Intent(getContext(), WebViewActivity.class);
        // The data is appended to the query as given and opened in the in-app web view activity
        // rather than an external maps app.
        String url = "http://maps.google.co.uk/maps?q=" + data;
        intent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", url);
        getContext().startActivity(intent);
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackGeoLocationEvent(mIssue, data, getCurrentPageIndex());
        }
    }
    
    /**
     * Request code 12 is the one takeScreenShot uses when it asks for storage permission, so
     * granting it resumes the screenshot.
     */
    public void proceedAfterPermission(int requestCode) {
        switch (requestCode) {
            case 12:
                takeScreenshotAfterPermissions();
                break;
            default:
                break;
        }
    }

    @Override
    public void localResource(AppStudioWebView appStudioWebView, String data) {
        try {
            final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
            final Context context = getContext();         
            String reducedPath = getCurrentPage().resolveRelativePath(data, context, db);
            String type = "";
            // The type is the text after the last dot. "doc/page.html" gives "html", while a path
            // with no dot or ending in a dot gives an empty type and takes the non-HTML branch.
            final int dotIndex = reducedPath.lastIndexOf(".");
            if (dotIndex != -1 && dotIndex != (reducedPath.length() - 1)) {
                type = reducedPath.substring(dotIndex + 1);
            }
            if ("html".equalsIgnoreCase(type)) {
                File resourceFile = new File(reducedPath);
                // A local HTML file opens as a file URL in the in-app web view activity; a missing
                // file only produces a toast.
                if(resourceFile.exists()) {
                    URL url = resourceFile.toURI().toURL();
                    String resourceString = url.toExternalForm();
                    Intent webIntent = new Intent(getContext(), WebViewActivity.class);
                    webIntent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", resourceString);
                    context.startActivity(webIntent);
                } else {
                    Toast.makeText(context, R.string.error_local_resource_not_found, Toast.LENGTH_SHORT).show();
                }
            } else {
                File resourceFile = new File(reducedPath);
                // Other files are exposed through the app's FileProvider authority, so the
                // receiving app gets a content URI with read permission instead of a raw path.
                Uri resourceUri = FileProvider.getUriForFile(
                                    getContext(),
                                    getContext().getPackageName() + ".provider",
                                    resourceFile
                                );
                String extension = MimeTypeMap.getFileExtensionFromUrl(resourceUri.toString());
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = mime.getMimeTypeFromExtension(extension);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                try {
                    // Video types go to the video player. An extension with no known MIME type
                    // leaves mimeType null, so the exception lands in the catch and shows the
                    // no-app toast.
                    if(mimeType.contains("video/")) {
                        startVideoPlayActivity(resourceUri);
                    } else {
                        intent.setDataAndType(resourceUri, mimeType);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    }
                } catch(Exception e) {
                    Toast.makeText(context, R.string.error_local_resource_no_app_available, Toast.LENGTH_SHORT).show();
                }
            }
            // The link event is tracked whether or not an app opened the resource; only an
            // exception in the outer block skips it.
            if (AppStudioGATracker.isGAEnabled()) {
                AppStudioCore.getInstance().getGATracker().trackLocalLinkEvent(mIssue, data, getCurrentPageIndex());
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to open local resource: " + data, e);
        }
    }

    @Override
    public void handleMailTo(String mailto) {
        // To, subject and body from the mailto URI fill a send intent. If starting the intent
        // fails, a dialog is shown instead of the event being tracked.
        final MailTo mt = MailTo.parse(mailto);
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()})
                .putExtra(Intent.EXTRA_SUBJECT, mt.getSubject())
                .putExtra(Intent.EXTRA_TEXT, mt.getBody());
        try {
            getContext().startActivity(mailIntent);
            if (AppStudioGATracker.isGAEnabled()) {
                AppStudioCore.getInstance().getGATracker().trackEmailOnPageLinkEvent(mIssue, getCurrentPageIndex());
            }
        } catch (Throwable t) {
            Log.w(TAG, "A problem occurred trying to open the email app.", t);
            showFailedEmailDialog();
        }
    }

    public void showFailedEmailDialog() {
        new AlertDialog.Builder(getContext())
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.email_failed_title)
            .setMessage(R.string.email_failed_message)
            .setPositiveButton(R.string.ok, null)
            .show();
    }

    @Override
    public Issue getIssue() {
        return mIssue;
    }

    @Override
    public String getPageIdentifier() {
        // Reads the identifier of the adapter page at the current pager index.
        return mPagerAdapter.getPage(getCurrentPageIndex()).getIdentifier();
    }

    @Override
    public int getPageNumber() {
        // The page number reported here is the zero-based pager index.
        return getCurrentPageIndex();
    }

    /**
     * Yields the identifier of the page's first content item, or null when the page or its content
     * is missing or the lazy refresh fails.
     */
    public String getArticleId(Page page) {
        String articleId = null;
        if(page != null) {
            SQLiteDatabase db = getDb();
            Content content = page.getFirstContent(db);
            if(content != null) {
                try {
                    content.refreshIfLazy(db);
                    articleId = content.getIdentifier();
                } catch (DatabaseException | NoSuchFieldException e) {
                    Log.e(TAG, "getArticleId refresh error " + e);
                }
            }
        }
        return articleId;
    }

    public Page getPage(String pageId) {
        SQLiteDatabase db = getDb();
        return Page.pageForIdentifier(db, pageId);
    }

    @Override
    public String getArticleId() {
        String articleId = null;
        if(mIssue != null && mIssue.getLastViewedPageId() != null) {
            Page p = getPage(mIssue.getLastViewedPageId());
            if(p != null) {
                articleId = getArticleId(p);
            }
        }
        return articleId;
    }

    @Override
    public void handInlineVideo(String videoUrl) {
        try {
            // A path that starts with neither "/" nor "http" is resolved against the current page.
            // Absolute file paths become FileProvider URIs, and anything else is parsed as a web
            // URI.
            if (!videoUrl.startsWith("/") && !videoUrl.startsWith("http")) {
                final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
                Page liveVideoPage = getCurrentPage();
                videoUrl = liveVideoPage.resolveRelativePath(videoUrl, getContext(), db);
            }
            if (videoUrl.startsWith("/")) {
                Uri videoUri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".provider",
                        new File(videoUrl)
                );
                startVideoPlayActivity(videoUri);
            } else {
                Uri videoUri = Uri.parse(videoUrl);
                startVideoPlayActivity(videoUri);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start video activity.", e);
        }
    }

    @Override
    public void html5ReplacementVideo(String videoUrl) {

    }

    @Override
    public void handleTags(String param) {

    }

    @Override
    public void nextPage() {
        // Asks the adapter for index + 1; when it returns null past the last page, nothing
        // happens. previousPage does the same with index - 1 at the first page.
        int pageNumber = getCurrentPageIndex();
        pageNumber++;
        Page p = this.mPagerAdapter.getPage(pageNumber);
        if(p != null) {
            try {
                setCurrentPage(p);
            } catch (Exception e) {
                Log.w(TAG, "Failed to set page.", e);
            }
        }
    }

    @Override
    public void previousPage() {
        int pageNumber = getCurrentPageIndex();
        pageNumber--;
        Page p = this.mPagerAdapter.getPage(pageNumber);
        if(p != null) {
            try {
                setCurrentPage(p);
            } catch (Exception e) {
                Log.w(TAG, "Failed to set page.", e);
            }
        }
    }

    @Override
    public void navigateTo(String pageDetails) {
        if (pageDetails == null || pageDetails.length() == 0) {
            Log.w(TAG, "Could not process an empty navigateTo link");
        } else {
            try {
                JSONTokener tokener = new JSONTokener(pageDetails);
                JSONObject jsonObj = (JSONObject) tokener.nextValue();
                String articleId = null;
                if (jsonObj.has("articleId")) {
                    articleId = jsonObj.getString("articleId");
                }
                int index = 0;
                if (jsonObj.has("index")) {
                    index = jsonObj.getInt("index");
                }
                String issueId = null;
                if (jsonObj.has("issueId")) {
                    issueId = jsonObj.getString("issueId");
                }
                String anchor = null;
                if (jsonObj.has("linkAnchor")) {
                    anchor = jsonObj.getString("linkAnchor");
                }
                if (articleId == null) {
                    // Only indexes in the range 0 to count - 1 are accepted; others are logged and
                    // ignored.
                    if (index >= 0 && index < this.mPagerAdapter.getCount()) {
                        setCurrentItem(index);
                    } else {
                        Log.w(TAG, "The requested page index was out of scope: " + index);
                    }
                } else {
                    // Links that name an issue go through the installed-issue check; the rest
                    // search the current issue first.
                    if (issueId != null) {
                        hyperlink(issueId, articleId, (index + 1), anchor);
                    } else {
                        hyperlink(articleId, (index + 1), anchor);
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "Could not process navigateTo link - " + pageDetails);
            }
        }
    }

    @Override
    public void imageSlideShow(String data) {
        if (data != null && data.length() != 0) {
            Intent intent = new Intent(getContext(), SlideShowActivity.class);
            try {
                // Resolving an empty relative path yields the current page's base directory, which
                // the slideshow uses as its image prefix. If that fails, the activity still starts
                // without the prefix.
                intent.putExtra("slide_show_activity_image_prefix", getCurrentPage().resolveRelativePath("", getContext(), AppStudioCore.getInstance().getReadableDatabase()));
            } catch (DatabaseException | NoSuchFieldException e) {
                Log.e(TAG, "fail to get image prefix " + e);
            }
            intent.putExtra("slide_show_activity_gallery_json", data);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void backToStorePage() {
        if (mParentActivity != null) {
            mParentActivity.finishAndStartIssueManagerStandalone();
        }
    }

    @Override
    public void setHardwareAccelerationState(boolean enable) {

    }

    /**
     * The click sound plays only when the notification stream volume is above zero;
     * MediaPlayer.create returns null when the file cannot be opened, and then nothing plays.
     */
    public void shootSound()
    {
        AudioManager meng = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        int volume = meng.getStreamVolume( AudioManager.STREAM_NOTIFICATION );

        if (volume != 0)
        {
            MediaPlayer _shootMP = MediaPlayer.create(getContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if (_shootMP != null)
                _shootMP.start();
        }
    }

    @Override
    public void takeScreenShot() {

        final String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE };

        // The screenshot is taken at once when storage write permission is held; otherwise
        // permission is requested with code 12, and proceedAfterPermission resumes it.
        if(QASPermission.hasPermissions(getContext(), PERMISSIONS)) {
            takeScreenshotAfterPermissions();
        } else {
            QASPermission.requestPermissions(getContext(), PERMISSIONS, 12);
        }
    }

    public void takeScreenshotAfterPermissions() {

        shootSound();

        PageEmailShare pgshare = new PageEmailShare(getContext(), mIssue);
        // The bitmap is captured through PageEmailShare from this pager.
        Bitmap bitmap = pgshare.takeScreenShot(this);
        String extr = Environment.getExternalStorageDirectory().toString();

        // The file name comes from a fixed string resource, so each screenshot overwrites the
        // previous file in external storage.
        File myPath = new File(extr, getContext().getString(R.string.screen_shot_folder) + ".jpg");

        try
        {
            FileOutputStream fos = new FileOutputStream(myPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            // Besides the JPEG file, the bitmap is also added to the media store so it appears
            // among the device's images.
            MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, "Screen", "screen");

        }
        catch (FileNotFoundException fe)
        {
            Log.w(TAG, "fail to take screen shot " + fe);
        }
        catch (Exception ex)
        {
            Log.w(TAG, "fail to take screen shot " + ex);
        }

        // The event is tracked even when saving failed, because the catch blocks only log.
        if (AppStudioGATracker.isGAEnabled())
        {
            AppStudioCore.getInstance().getGATracker().trackScreenShotWidgetEvent(mIssue, getCurrentPageIndex());
        }

    }

    @Override
    public void startPhoneCall(String tel) {
        try {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            final Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(tel));
            getContext().startActivity(intent);
        } catch (Throwable th) {
            Log.w(TAG, "Could not start a phone call for: " + tel, th);
        }
    }

    @Override
    public void popupWidget(String data) {
        // This handler and the hot-spot and flip handlers only report analytics, and do nothing
        // when tracking is off.
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackPopupWidgetEvent(mIssue, data, getCurrentPageIndex());
        }
    }

    @Override
    public void hotSpotWidget(String data) {
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackHotSpotWidgetEvent(mIssue, data, getCurrentPageIndex());
        }
    }

    @Override
    public void flipWidget(String data) {
        if (AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackFlipWidgetEvent(mIssue, data, getCurrentPageIndex());
        }
    }

    @Override
    public void reportingWidget(String data, String coverImageBasePath) {
        if (AppStudioGATracker.isGAEnabled()) {

            // Action and category are cut from the first two comma-separated fields, skipping the
            // colon and quote and dropping the final character. For example,
            // {"action":"play","category":"Video",...} gives "play" and "Video".
            String[] result = data.split(",");
            String event_action = result[0].substring(result[0].indexOf(":")+2, result[0].length()-1);

            String event_category = result[1].substring(result[1].indexOf(":")+2, result[1].length()-1);

            // Slideshow and flip categories take the generic reporting event; every other category
            // is parsed as JSON, and only html5video widgets are tracked from it.
            if (!event_category.equals("Slideshow") && !event_category.contains("Flip"))
            {

                try {
                    JSONTokener tokener = new JSONTokener(data);
                    JSONObject jsonObj = (JSONObject) tokener.nextValue();
                    String widget = null;
                    if (jsonObj.has("widget")) {
                        widget = jsonObj.getString("widget");
                    }
                    if(widget != null && widget.equals("html5video")) {
                        String videoUrl = null;
                        String action = "play";
                        if (jsonObj.has("path")) {
                            videoUrl = jsonObj.getString("path");
                        }
                        if (jsonObj.has("action")) {
                            action = jsonObj.getString("action");
                        }
                        // A relative video path is turned into a file URL under the given cover
                        // image base path.
                        if (videoUrl != null && !videoUrl.startsWith("http")) {
                            videoUrl = "file://" + coverImageBasePath + File.separator + videoUrl;
                        }

                        // Only "play" resets the start time; other actions report the time elapsed
                        // since the last play.
                        if(action.equals("play")) {
                            mHtml5VideoStartTime = System.currentTimeMillis();
                        }
                        mIssue.refreshIfLazy(getDb());
                        // The reader activity supplies the current issue; from the TOC, the pager's
                        // own issue is used.
                        AppStudioCore.getInstance().getGATracker().trackPlayVideoEvent(mParentActivity != null ? mParentActivity.getCurrentIssue() : mIssue,
                                videoUrl, getPageIdentifier(), getCurrentPageIndex(), (int) (System.currentTimeMillis() - mHtml5VideoStartTime));

                    }
                } catch (Exception e) {
                    // Unlike the other handlers, a parse failure here is rethrown unchecked rather
                    // than logged.
                    throw new RuntimeException("Failed to parse Video configuration.", e);
                }
            }
            else
            {
                AppStudioCore.getInstance().getGATracker().trackReportingWidgetEvent(mIssue, event_category, event_action, getCurrentPageIndex());
            }
        }

    }

    /**
     * The context must be an Activity, because the player is started for a result with the
     * reader's video request code. The start time and URI are recorded for the getters.
     */
    public void startVideoPlayActivity(Uri data){

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(data, "video/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ((Activity)getContext()).startActivityForResult(i, PageViewActivity.REQUEST_CODE_PLAY_VIDEO);
        mVideoStartTime = System.currentTimeMillis();
        mWebVideoUrl = data.toString();
    }

    @Override
    public void handleShoppingList(String shoppingListJson) {

    }

    public String getWebVideoUrl() {
        return mWebVideoUrl;
    }

    public long getVideoStartTime() {
        return mVideoStartTime;
    }

    @Override
    public void handleWebLink(String data) {
        // Without a connection, only the offline dialog is shown, and nothing is opened or
        // tracked.
        if (!AppStudioCore.getInstance().isConnected())
            showOfflineNotification();
        else
        {
            // Any URL containing ".mp4" goes to the video player and is not tracked as a web link;
            // other URLs open in an external viewer.
            if (data.contains(".mp4"))
            {
                startVideoPlayActivity(Uri.parse(data));
            }
            else
            {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                getContext().startActivity(browserIntent);

                if (AppStudioGATracker.isGAEnabled())
                    AppStudioCore.getInstance().getGATracker().trackExternalWebLinkEvent(mIssue, data, getCurrentPageIndex());
            }
        }
    }

    public void showOfflineNotification() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.no_network_details)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
