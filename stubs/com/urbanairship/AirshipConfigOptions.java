/*
 * Stand-in for the Urban Airship (Airship) Android SDK (com.urbanairship): only the members
 * UrbanAirshipPilot uses, plus the SDK's own take-off. It sends nothing; it records what it is given.
 */
package com.urbanairship;

/**
 * Holds no options here, unlike the SDK's class.
 */
public class AirshipConfigOptions {
}
