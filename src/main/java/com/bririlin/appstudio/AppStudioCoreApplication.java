/*
 * Sets up process-wide state when the application starts. onCreate reads whether the build is a
 * phone build from a string resource, publishes the application context to AppStudioCore,
 * registers an activity lifecycle observer and configures the global image loader. The constructor
 * stores the instance in a static field, so other code can reach it from the moment Android
 * creates the application. The AppStudioCore object is created lazily, on first request, through
 * an overridable factory method, and it is told to terminate only if it was ever created. mWidth
 * and mHeight start at zero and are filled in only by initialiseScreenDimensions.
 */
package com.bririlin.appstudio;

import android.app.Activity;
import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.AppStudioLifeCycle;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.VariableConstants;

public class AppStudioCoreApplication extends MultiDexApplication {

    private static final String TAG = AppStudioCoreApplication.class.getSimpleName();

    // Singleton reference
    public static AppStudioCoreApplication sInstance = null;

    protected AppStudioCore mAppStudioCore;
    /**
     * Starts as true and is replaced by the resource value in determineDeviceType during onCreate.
     */
    protected boolean isSmartPhone = true;

    public int mWidth;
    public int mHeight;

    /**
     * Holds whatever activity setCurrentActivity last stored, or null before the first call;
     * nothing here clears it.
     */
    private Activity mCurrentActivity = null;

    public AppStudioCoreApplication() {
        sInstance = this;
    }

    public Activity getCurrentActivity(){
        return  mCurrentActivity;
    }

    public void setCurrentActivity(Activity mCurrentActivity){
        this.mCurrentActivity = mCurrentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        determineDeviceType();
        // Must come before the image loader builder, which reads AppStudioCore.appContext.
        AppStudioCore.appContext = getApplicationContext();
        initializeLifeCycle();

        // Loader threads run two steps below normal priority, and the memory cache is capped at 25
        // percent. Only one decoded size per image is kept in memory, disk cache files are named
        // from hash codes, and the newest queued task runs first (LIFO).
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
                AppStudioCore.appContext)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .memoryCacheSizePercentage(25)
                .tasksProcessingOrder(QueueProcessingType.LIFO);

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    public void initializeLifeCycle() {
        registerActivityLifecycleCallbacks(new AppStudioLifeCycle());
    }

    /**
     * Builds the core on the first call and returns that same object afterwards; subclasses change
     * its type by overriding createAppStudioCoreInstance, since this method is final.
     */
    public final AppStudioCore getAppStudioCoreInstance() {
        if (mAppStudioCore == null) {
            mAppStudioCore = createAppStudioCoreInstance();
        }

        return mAppStudioCore;
    }

    protected AppStudioCore createAppStudioCoreInstance() {
        return new AppStudioCore();
    }

    public VariableConstants getVariableConstants() {
        return new VariableConstants();
    }

    /**
     * Reads the pixel size of the default display through the static instance's context and stores
     * it in mWidth and mHeight.
     */
    public void initialiseScreenDimensions() {
        WindowManager wm = (WindowManager) sInstance.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display dis = wm.getDefaultDisplay();
        DisplayMetrics matrics = new DisplayMetrics();
        dis.getMetrics(matrics);
        this.mWidth = matrics.widthPixels;
        this.mHeight = matrics.heightPixels;
    }

    private void determineDeviceType() {
        // parseBoolean yields true only for the text "true" in any letter case; any other resource
        // value makes the app treat the device as a tablet.
        isSmartPhone = Boolean.parseBoolean(getString(R.string.is_phone));
        Log.d(TAG, "IS SMARTPHONE ? " + isSmartPhone);
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Runtime.getRuntime().gc();
		System.gc();
	}

    @Override
    public void onTerminate() {
        // Core shutdown is skipped when getAppStudioCoreInstance was never called, because
        // mAppStudioCore is then still null.
        if (mAppStudioCore != null) {
            mAppStudioCore.onTerminate();
        }
        super.onTerminate();
    }
}
