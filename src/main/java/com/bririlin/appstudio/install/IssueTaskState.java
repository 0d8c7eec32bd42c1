/*
 * Lists the install steps an IssueTask can be in, each with the int code used to store it.
 * stateForCode turns a stored code back into a state and returns null for a code that has no
 * state.
 */
package com.bririlin.appstudio.install;

import java.util.HashMap;

/**
 * An enumeration of the different states of issue IssueTask
 * 
 */
public enum IssueTaskState {
    NOT_STARTED(500),
    DOWNLOADING(0),
    DOWNLOAD_COMPLETE(1),
    UNZIPPING(10),
    UNZIP_COMPLETE(11),
    PARSING(20),
    PARSING_COMPLETE(30),
    MODIFIED(40);

    private int mCode;

    private static HashMap<Integer, IssueTaskState> sCodeToState = new HashMap<Integer, IssueTaskState>();

    IssueTaskState(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public static IssueTaskState stateForCode(int code) {
        return sCodeToState.get(code);
    }

    static {
        for (IssueTaskState state : values()) {
            sCodeToState.put(state.getCode(), state);
        }
    }

}
