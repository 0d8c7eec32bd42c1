package com.bririlin.appstudio.util;

/**
 * The publication last read: its ApplicationConfig id and its display name.
 */
public class PublicationInfo {
    /**
     * Boxed, so it may be null.
     */
    public Long id;
    public String displayName;
}
