package com.bririlin.selvevio.common.event;

import android.os.Bundle;

/**
 * An event sent through the {@link EventCentre}: a type and optional properties.
 */
public class Event {

    private final String mType;
    private final Bundle mProperties;

    /**
     * Package-private, so events are made only within this package, as by EventCentre.send.
     */
    Event(String type, Bundle properties) {
        mType = type;
        mProperties = properties;
    }

    public String getType() {
        return mType;
    }

    public boolean isType(String type) {
        // An event with a null type throws NullPointerException here. A null argument gives false.
        return mType.equals(type);
    }

    /** @return the string property, or null when absent */
    public String getStringProperty(String key) {
        return mProperties == null ? null : mProperties.getString(key);
    }

    /** @return the property as a Long (an int or long value), or null when absent */
    public Long getLongProperty(String key) {
        Object value = mProperties == null ? null : mProperties.get(key);
        // Bundle.get returns the boxed value, so an Integer 5 and a Long 5 both give 5L. A String
        // "5" gives null.
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    /** @return the boolean property, false when absent */
    public boolean getBooleanProperty(String key) {
        return mProperties != null && mProperties.getBoolean(key);
    }
}
