/*
 * Test-side host part shared by every Robolectric test: Robolectric runs all test classes in one
 * sandbox, so the app's static state (AppStudioCore.instance, its static database helpers, the
 * static executors of the install, billing and image code) outlives a test. Declared as
 *     @Rule public final AppTestRule app = new AppTestRule();
 * it serves the content stand-in (ContentServer) during the test and, after it, lets the test's
 * background work run out on the idled main looper before dropping the app's state, so nothing of
 * one test reaches the next. Also the one place for waiting on the app.
 */
package com.bririlin.stubs;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.util.ApplicationConfigManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppTestRule extends ExternalResource {

    /** Bound on every wait: generous for a slow two-core CI machine. */
    private static final long TIMEOUT_MS = 60000;

    @Override
    protected void before() throws Throwable {
        ContentServer.start();
        // A test run without this rule may have left its app behind.
        Application app = RuntimeEnvironment.getApplication();
        // The static instance is compared with the one the application holds; if they differ, an
        // earlier test that ran without this rule left its app behind.
        if (AppStudioCore.instance != null && AppStudioCore.instance != ReflectionHelpers.getField(app, "mAppStudioCore")) {
            finishBackgroundWork();
            forgetApp();
        }
    }

    @Override
    protected void after() {
        try {
            // Background work runs out first, so no task still running can touch the app's state
            // after the reset or bring it back.
            finishBackgroundWork();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            // The state is dropped even when the wait times out, so one test's failure does not
            // carry into the next.
            forgetApp();
        }
    }

    /** Drops the app's state, as after a restart on a new device. */
    private static void forgetApp() {
        // Runs on the current instance, so it must come before instance is set to null.
        AppStudioCore.getInstance().resetApplicationState();
        AppStudioCore.instance = null;
        AppStudioCore.searchQuery = null;
        // The purchase database outlives a reset by design; a new test is a new device.
        for (String helper : new String[]{"writableMarketDatabaseHelper", "readableMarketDatabaseHelper"}) {
            // Closed before being set to null, so the old connection is not left open into the
            // next test.
            SQLiteOpenHelper open = ReflectionHelpers.getStaticField(AppStudioCore.class, helper);
            if (open != null) {
                open.close();
                ReflectionHelpers.setStaticField(AppStudioCore.class, helper, null);
            }
        }
        // close() returns null, so each statement is closed and cleared in one assignment.
        MarketHistory.insertStatement = close(MarketHistory.insertStatement);
        MarketHistory.updateStatement = close(MarketHistory.updateStatement);
        System.clearProperty("robolectric.bindRealServices");
        // FileProvider keeps its roots, this test's storage folders, in a static cache.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static SQLiteStatement close(SQLiteStatement statement) {
        if (statement != null) {
            statement.close();
        }
        return null;
    }

    /**
     * Idles the main looper until no background work is left: no thread-pool worker busy (the
     * app's executors, AsyncTask's, the stand-in servers'), no download of ShadowHttpDownloadManager
     * running and nothing due on the main looper, three checks in a row.
     */
    public static void finishBackgroundWork() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // quiet counts rounds in a row with nothing busy, and any busy round sets it back to 0; so
        // three rounds 20 ms apart must all be quiet, which catches a task that posts to the
        // looper and then starts another worker.
        for (int quiet = 0; quiet < 3; ) {
            main.idle();
            String busy = busyThread();
            quiet = busy == null && main.isIdle() ? quiet + 1 : 0;
            // Fails with the busy thread's name once TIMEOUT_MS has passed.
            assertTrue("background work still running: " + busy, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * A pool worker in runWorker but not parked in getTask is running a task; the calling thread
     * is skipped in case it is itself a pool worker.
     */
    private static String busyThread() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean worker = false;
            boolean waitingForTask = false;
            for (StackTraceElement frame : thread.getValue()) {
                if (ThreadPoolExecutor.class.getName().equals(frame.getClassName())) {
                    worker |= "runWorker".equals(frame.getMethodName());
                    waitingForTask |= "getTask".equals(frame.getMethodName());
                }
            }
            if (worker && !waitingForTask && thread.getKey() != Thread.currentThread()) {
                return thread.getKey().getName();
            }
        }
        return ShadowHttpDownloadManager.running() ? "download" : null;
    }

    /** Idles the main looper until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // The condition is checked before each idle, so one that already holds returns at once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle, for what the last change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's work, delayed posts included, and short background tasks run. */
    public static void settle() throws InterruptedException {
        // Ten rounds: 500 ms of looper time, and about 200 ms of real time for background threads.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Refreshes the publication config from the content stand-in and waits for CONFIGS_READY. */
    public static void loadSamplePublication() throws Exception {
        final AtomicBoolean ready = new AtomicBoolean();
        // Registered before the refresh is requested, so a quick answer is not missed.
        AppStudioCore.getEventCentre().registerEventListener(event -> ready.set(true), ApplicationConfigManager.CONFIGS_READY);
        AppStudioCore.getInstance().getApplicationConfigManager().requestRefreshApplicationConfig();
        waitFor(ready::get);
    }
}
