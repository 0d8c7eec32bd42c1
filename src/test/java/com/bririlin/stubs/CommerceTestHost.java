/*
 * Test-side host part for the commerce tests: loads the sample publication from the content
 * stand-in (ContentServer) through the app's own config refresh, lets time pass on the main looper
 * while background work finishes, and records events of the app's event centre.
 */
package com.bririlin.stubs;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public final class CommerceTestHost {

    /** Events heard since listen(), in order. */
    public static final List<Event> heard = new ArrayList<Event>();

    private CommerceTestHost() {
    }

    public static void listen(String... types) {
        AppStudioCore.getEventCentre().registerEventListener(new EventListener() {
            @Override
            public void handleEvent(Event e) {
                heard.add(e);
            }
        }, types);
    }

    public static boolean heard(String type) {
        return find(type) != null;
    }

    public static Event find(String type) {
        for (Event e : heard) {
            if (e.isType(type)) {
                return e;
            }
        }
        return null;
    }

    /** Refreshes the publication config from the content stand-in and waits for CONFIGS_READY. */
    public static void loadSamplePublication() throws Exception {
        ContentServer.start();
        heard.clear();
        listen(ApplicationConfigManager.CONFIGS_READY);
        AppStudioCore.getInstance().getApplicationConfigManager().requestRefreshApplicationConfig();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard(ApplicationConfigManager.CONFIGS_READY);
            }
        });
        heard.clear();
    }

    public static Issue issue(String identifier) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        return Issue.issueForIdentifier(db, identifier, true);
    }

    /** Idles the main looper until the condition holds (20 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitForEvent(final String type) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard(type);
            }
        });
    }

    /** Forgets what was heard and drops the app core, as after a restart. */
    public static void reset() {
        heard.clear();
        AppStudioCore.getInstance().resetApplicationState();
        AppStudioCore.instance = null;
    }
}
