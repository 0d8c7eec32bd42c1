/*
 * Sets up Urban Airship push through its Autopilot hook. When the airship is ready, user
 * notifications are turned on, unless Constants.ASK_USER_CONSENT is set; in that case the stored
 * consent preference decides, and it defaults to off. After that, a static listener registered for
 * "USER_CONSENT" events applies each new consent state straight to the push manager.
 */
package com.bririlin.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventListener;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

public class UrbanAirshipPilot extends Autopilot {

    private static EventListener sUserConsentListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            // Reads the consent from the event's "USER_CONSENT_STATE" property and writes it to
            // the shared airship without touching the stored preference.
            UAirship.shared().getPushManager().setUserNotificationsEnabled(event.getBooleanProperty("USER_CONSENT_STATE"));
        }
    };

    public UrbanAirshipPilot(){
        super();
        AppStudioCore.getEventCentre().registerEventListener(sUserConsentListener, "USER_CONSENT");
    }

    @Override
    public void onAirshipReady(UAirship airship) {

        boolean optIn = true;

        SharedPreferences preferences = UAirship.getApplicationContext().getSharedPreferences("app_preferences", 0);
        if(Constants.ASK_USER_CONSENT){
            // A consent that was never stored reads as false, so notifications stay off until the
            // user agrees.
            optIn = preferences.getBoolean("notifications_consent_preference", false);
        }

        airship.getPushManager().setUserNotificationsEnabled(optIn);
    }

    @Nullable
    @Override
    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context context) {
        return super.createAirshipConfigOptions(context);
    }
}
