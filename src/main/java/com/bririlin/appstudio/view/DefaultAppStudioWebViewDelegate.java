/*
 * Implements every AppStudioWebView delegate callback as a no-op, so web view events such as
 * links, media, navigation, screenshots and widgets are ignored. Queries answer with empty values:
 * null for the issue, page identifier and article id, and 0 for the page number. Subclasses can
 * extend it and override only the callbacks they need, keeping these defaults for the rest.
 */
package com.bririlin.appstudio.view;

import com.bririlin.appstudio.db.Issue;

public class DefaultAppStudioWebViewDelegate implements AppStudioWebView.AppStudioWebViewDelegate {

    @Override
    public void receivedJavascriptNotification(String dataURL) {
        // do nothing
    }

    @Override
    public void hyperlink(AppStudioWebView webView, String url) {
        // do nothing
    }

    @Override
    public void handleWebLink(String url) {
        // do nothing
    }

    @Override
    public void audio(AppStudioWebView webView, String urlString) {
        // do nothing
    }

    @Override
    public void inlineAudio(String urlString) {
        // do nothing
    }

    @Override
    public void handleMailTo(String args) {
        // do nothing
    }

    @Override
    public void handInlineVideo(final String urlString) {
        // do nothing
    }

    @Override
    public void handleShoppingList(String urlString) {
        // do nothing
    }

    /**
     * Returns null, so callers using this default must handle having no issue.
     */
    @Override
    public Issue getIssue() {
        //do nothing
        return null;
    }

    /**
     * No page is known, so the identifier is null as well.
     */
    @Override
    public String getPageIdentifier() {
        //do nothing
        return null;
    }

    /**
     * 0 stands in place of a page number because no page is loaded.
     */
    @Override
    public int getPageNumber() {
        //do nothing
        return 0;
    }

    @Override
    public void html5ReplacementVideo(final String urlString) {
        // do nothing
    }

    @Override
    public void handleTags(String dataJson) {
        // do nothing
    }

    @Override
    public void nextPage() {
        // do nothing
    }

    @Override
    public void previousPage() {
        // do nothing
    }

    @Override
    public void navigateTo(String urlString) {
        // do nothing
    }

    @Override
    public void pauseAudio(AppStudioWebView webView) {
        // do nothing
    }

    @Override
    public void imageSlideShow(String imageSlideShowData) {
        // do nothing
    }

    @Override
    public void openImage(AppStudioWebView webView, String data) {
        // do nothing
    }

    @Override
    public void backToStorePage() {
        // do nothing
    }

    @Override
    public void geoLocation(AppStudioWebView webView, String locationInfo) {
        // do nothing
    }

    @Override
    public void setHardwareAccelerationState(boolean enable) {
        // do nothing
    }

    @Override
    public void takeScreenShot() {
        //do nothing
    }

    @Override
    public void startPhoneCall(String telUrl) {
        // do nothing
    }

    /**
     * No article is associated, so callers get null.
     */
    @Override
    public String getArticleId() {
        // do nothing
        return null;
    }

    /**
     * Empty bodies here drop local resource requests just as the commented callbacks above do.
     */
    @Override
    public void localResource(AppStudioWebView webView, String urlString) {

    }

    @Override
    public void popupWidget(String widgetName) {

    }

    @Override
    public void hotSpotWidget(String widgetName) {

    }

    @Override
    public void flipWidget(String widgetName) {

    }

    /**
     * Reporting requests are dropped; neither the name nor the base path is used.
     */
    @Override
    public void reportingWidget(String name, String basePath) {

    }
}
