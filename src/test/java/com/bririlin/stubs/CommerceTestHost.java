/*
 * Test-side host part: records events of the app's event centre and reads issues of the sample
 * publication. Loading it, waiting and the reset between tests are AppTestRule's.
 */
package com.bririlin.stubs;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.selvevio.common.event.Event;

import java.util.ArrayList;
import java.util.List;

public final class CommerceTestHost {

    /** Events heard since listen(), in order. */
    public static final List<Event> heard = new ArrayList<Event>();

    private CommerceTestHost() {
    }

    public static void listen(String... types) {
        heard.clear();
        // Each call adds a new listener; listeners from earlier calls are never unregistered here.
        AppStudioCore.getEventCentre().registerEventListener(e -> heard.add(e), types);
    }

    public static boolean heard(String type) {
        return find(type) != null;
    }

    /**
     * The first event of that type in arrival order, or null.
     */
    public static Event find(String type) {
        for (Event e : heard) {
            if (e.isType(type)) {
                return e;
            }
        }
        return null;
    }

    public static Issue issue(String identifier) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        return Issue.issueForIdentifier(db, identifier, true);
    }

    public static void waitForEvent(final String type) throws Exception {
        AppTestRule.waitFor(() -> heard(type));
    }

    /** Forgets what was heard. */
    public static void reset() {
        heard.clear();
    }
}
