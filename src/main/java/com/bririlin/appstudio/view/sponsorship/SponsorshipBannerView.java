package com.bririlin.appstudio.view.sponsorship;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.install.AppStudioAsyncTask;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.FileCacheManager;
import com.bririlin.appstudio.util.SharedPreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class is an extension of webview. It shows an advertisement from
 * the bundled assets.
 *
 */
public class SponsorshipBannerView extends WebView{
	
	private static final String TAG = SponsorshipBannerView.class.getSimpleName();
	
	/**
	 * @see android.webkit.WebView#WebView(Context)
	 */
	public SponsorshipBannerView(Context context) {
		super(context);
	}

	/**
	 * @see android.webkit.WebView#WebView(Context,AttributeSet)
	 */
	public SponsorshipBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @see android.webkit.WebView#WebView(Context,AttributeSet,int)
	 */	
	public SponsorshipBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void initializeAdBanner() {
		if (isBannerEnabled()) {
			initializeJavaScript();

			configureLayoutParams();

			final String location = getLocation();
			final File unzipped = new File(location);

			boolean requiresUpgrade = requiresUpgrade();

			// The assets are unpacked again when missing or when the stored version is older than
			// the app version, and the banner stays hidden until completeInitialize.
			if (!unzipped.exists() || requiresUpgrade) {
				// hide the banner and unzip the bundled assets after a short delay
				setVisibility(View.GONE);
				postDelayed(new Runnable() {
					public void run() {
						unzip(location, unzipped);
					}

				}, 1000);
			} else {
				completeInitialize(location, unzipped);
			}
			
			if (Constants.ENABLE_WEBVIEW_DEBUG) {
				setWebChromeClient(new WebChromeClient(){
		    		
		    	  	public boolean onConsoleMessage(ConsoleMessage cm) {
		    	  		Log.d(TAG, cm.messageLevel().name() +":"+cm.lineNumber()+":" + cm.message());
		    	  		return true;
		    	  	}
		    	});
			}
		}
	}

	/**
	 * The advertisement specified in the html file can use html5 and javascript. Enable javascript.
	 */
	public void initializeJavaScript(){
		getSettings().setJavaScriptEnabled(true);
	}
	
	protected boolean requiresUpgrade() {
		
		SharedPreferences prefs = SharedPreferencesHelper.getBannerPreferences(getContext());
		int unzippedVersion = prefs.getInt(getUnzippedVersionPreferenceKey(), 0);
	
		int appVersion = AppStudioCore.getInstance().getAppVersion();
		
		// A missing preference reads as 0, so a first run always upgrades if the app version is
		// above 0.
		return unzippedVersion < appVersion;
	}
	
	/**
	 * Set the current app version in shared prefs
	 */
	protected void setVersionPreference() {
		int versionCode = AppStudioCore.getInstance().getAppVersion();
		SharedPreferences prefs = SharedPreferencesHelper.getBannerPreferences(getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getUnzippedVersionPreferenceKey(), versionCode);
		editor.commit();
	}
	
	private void completeInitialize(final String location, final File unzipped) {
		setVisibility(View.VISIBLE);
		// Load the advertisement
		if (unzipped.isDirectory()) {
			String[] files = unzipped.list();
			if (files != null) {
				for (String directory : files) {

					// Archive metadata folders are skipped; the first other subdirectory holding
					// index.html is loaded, and if none has one nothing loads but the view still
					// becomes visible.
					if (!directory.equalsIgnoreCase("__MACOSX")) {
						// location already ends with a separator, so it is joined to the directory
						// name directly.
						boolean check = new File(location + directory + File.separator, "index.html").exists();
						if (check) {
							this.loadUrl("file://" + location + directory + "/index.html");
							break;
						}
					}
				}
			}
		}


		// Enable it to perform click event as expected.
		this.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!AppStudioCore.getInstance().isConnected()) {
					showToastMessage();
				} else {
					openAd(url);
				}

				// Returning true keeps every link out of the banner itself; links open in
				// WebViewActivity, or show a toast when offline.
				return true;
			}
		});
	}
	
	/**
	 * @return The location of the unzipped assets.
	 */
	public String getLocation() {
		return AppStudioCore.getInstance().getAppStudioFilesDirectory(null) + File.separator + "unzipped" + File.separator + "bottomAd" + File.separator;
	}
	
	/**
	 * @return True this is required to show a banner.
	 */
	public boolean isBannerEnabled(){
		return Constants.ENABLE_SPONSORSHIP_BANNER;
	}
	
	/**
	 * Makes necessary layout parameters to the advertisement view.
	 */
	public void configureLayoutParams(){
		
		if (Constants.SPONSORSHIP_BANNER_HEIGHT != null){
			RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppStudioCore.getInstance().convertDipToPixels(Constants.SPONSORSHIP_BANNER_HEIGHT));		
			newParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(newParams);		
		}
	}
	
	/**
	 * @return The key used by shared preferences to check the version of the unzipped bundled assets.
	 * This is overridable in case multiple asset bundles are used.
	 */
	public String getUnzippedVersionPreferenceKey(){
		return "BOTTOM_ADVERT_VERSION";
	}
	
	/**
	 * Navigates to new intent to opens the advertisement link.
	 * @param clickLink The click link in the advertisement.
	 */
	public void openAd(String clickLink){
    	Intent intent = new Intent(getContext(), WebViewActivity.class);
    	intent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", clickLink);
    	getContext().startActivity(intent);
    	((Activity)getContext()).overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
	}
	
	/**
	 * Shows a toast message that the advertisement is unavailable.
	 */
	public void showToastMessage(){		
		Toast.makeText(getContext(), R.string.sponsor_ad_unavialable, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Uncompress the compressed bundled assets.
	 * @param unzipLocation The location where the unzipped contents should be saved.
	 * @param unzipped The id extracted directory.
	 */
	public void unzip(final String unzipLocation, final File unzipped){
		
		AppStudioAsyncTask asyncTask = new AppStudioAsyncTask(19){

			@Override
			protected Object doInBackground(Object... params) {
				try  
				{
					if (getContext() != null){
						if(unzipped.exists()){
							// The old tree is deleted first so files dropped from a newer bundle
							// do not linger.
							FileCacheManager.deleteRecursive(unzipped);
						}
						
						InputStream is = getContext().getAssets().open(getAdAssets());
						
						ZipInputStream zin = new ZipInputStream(is);
						byte[] buffer = new byte[16 * 1024];
						ZipEntry ze = null;
						while ((ze = zin.getNextEntry()) != null) 
						{
							if(ze.isDirectory()) 
							{
								dirChecker(unzipLocation,ze.getName());
							} 
							else 
							{
								// Entry names are joined to unzipLocation as they stand, and a
								// file entry's parent folder is created only if the archive lists
								// it as an entry before the file.
								FileOutputStream fout = new FileOutputStream(unzipLocation + ze.getName());
								int c = 0;
								while( (c = zin.read(buffer)) != -1) 
								{
								    fout.write(buffer, 0, c);
								}

								zin.closeEntry();

								fout.close();
							}

						}
						zin.close();				
					}
				}
				catch(Exception e)
				{
					// After an error the task still reaches onPostExecute, so the version is
					// stored and loading is tried on whatever was extracted.
					Log.e("Decompress", "unzip", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Posting to the view keeps the preference write and the page load on the UI
				// thread.
				post(new Runnable(){
					@Override
					public void run() {
						setVersionPreference();
						completeInitialize(unzipLocation, unzipped);
					}
				});
			}
			
		};
		asyncTask.execute();
	
	}
	
	/**
	 * Used to check and make sure the unzipped directory exists
	 * @param location The location where the unzipped contents should be saved.
	 * @param dir The id extracted directory.
	 */
	public void dirChecker(String location,String dir) 
	{
		File f = new File(location + dir);
		if(!f.isDirectory())
		{
			f.mkdirs();
		}
	}
	
	/**
	 * @return The filename of the compressed bundled assets containing the advertisement.
	 * This is overridable in case multiple asset bundles are used.
	 */
	public String getAdAssets(){
		return "htmlad.zip";
	}
	
}
