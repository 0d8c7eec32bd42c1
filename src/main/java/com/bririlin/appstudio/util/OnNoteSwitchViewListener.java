package com.bririlin.appstudio.util;

import com.bririlin.appstudio.db.UserNote;

/**
 * Told when a note view hands over to another: saved says whether the note was stored, note is the
 * note concerned (null for a new one or a cancel) and editMode whether an existing note is edited.
 */
public interface OnNoteSwitchViewListener {
    void notifySwitchView(boolean saved, UserNote note, boolean editMode);
}
