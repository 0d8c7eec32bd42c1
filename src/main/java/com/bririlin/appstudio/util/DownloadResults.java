package com.bririlin.appstudio.util;

/**
 * The outcome of an HTTP download: status code and message, and the data read on a 200.
 */
public class DownloadResults<T> {

    /** The status given when the request failed before any HTTP status was read. */
    private static final int STATUS_TEAPOT = 418;

    private int statusCode;
    private String statusMessage;
    /**
     * Null until setData is called.
     */
    private T data;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Marks a failure that came before any status was read; data is left as it was.
     */
    public void setTeapotError(String message) {
        this.statusCode = STATUS_TEAPOT;
        this.statusMessage = message;
    }
}
