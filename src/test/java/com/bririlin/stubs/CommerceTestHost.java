/*
 * Test-side host part for the commerce tests: loads the sample publication from the content
 * stand-in (ContentServer) through the app's own config refresh and records events of the app's
 * event centre. Waiting and the reset between tests are AppTestRule's.
 */
package com.bririlin.stubs;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
        AppTestRule.loadSamplePublication();
        heard.clear();
    }

    public static Issue issue(String identifier) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        return Issue.issueForIdentifier(db, identifier, true);
    }

    public static void waitForEvent(final String type) throws Exception {
        AppTestRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard(type);
            }
        });
    }

    /** Forgets what was heard. */
    public static void reset() {
        heard.clear();
    }
}
