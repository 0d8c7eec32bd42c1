package com.bririlin.appstudio.config;

/**
 * A config JSON could not be read or stored. Unchecked, like the parse failures it wraps.
 */
public class ConfigurationException extends RuntimeException {

    /**
     * The message becomes the cause's toString(), as Throwable(Throwable) sets it.
     */
    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
