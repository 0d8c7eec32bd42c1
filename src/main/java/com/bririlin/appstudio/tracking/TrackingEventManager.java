package com.bririlin.appstudio.tracking;

import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.selvevio.common.event.EventCentre;

public class TrackingEventManager {

    /**
     * Broadcasts the result of a restore transactions request through the event centre.
     */
    public static void notifyRestoreTransactionComplete(boolean result) {
        // Listeners receive the boolean result under KEY_RESTORE_TRANSACTIONS_RESULT; the key and
        // action names must match what the listeners look for.
        final EventCentre eventCentre = AppStudioCore.getEventCentre();
        Bundle eventBundle = new Bundle();
        eventBundle.putBoolean("KEY_RESTORE_TRANSACTIONS_RESULT", result);
        eventCentre.send("ACTION_RESTORE_TRANSACTIONS_COMPLETE", eventBundle);
    }

}
