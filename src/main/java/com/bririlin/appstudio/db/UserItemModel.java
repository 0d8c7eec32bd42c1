package com.bririlin.appstudio.db;

/**
 * A group of user items of one issue, as listed on the bookmark and note screens.
 */
public class UserItemModel {

    /**
     * Public and never set by this class; whoever builds the group fills both fields.
     */
    public Issue issue;

    public String pageIdentifier;
}
