package com.bririlin.appstudio.db;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of notes shown as one row of the note list.
 */
public class UserNoteModel extends UserItemModel {

    /**
     * The getter hands out this list itself, so adding to the result fills the group; it is never
     * null.
     */
    private List<UserNote> userNoteList = new ArrayList<UserNote>();

    public List<UserNote> getUserNoteList() {
        return userNoteList;
    }
}
