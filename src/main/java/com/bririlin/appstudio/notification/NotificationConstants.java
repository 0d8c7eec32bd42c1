/*
 * String keys naming three notification providers, held as public static fields that other code
 * reads.
 */
package com.bririlin.appstudio.notification;

public class NotificationConstants {
    public static String NOTIFICATION_PROVIDER_URBAN_AIRSHIP = "urbanAirship";
    public static String NOTIFICATION_PROVIDER_LOCALYTICS = "localytics";
    public static String NOTIFICATION_PROVIDER_APPBOY = "appboy";
}
