package com.bririlin.appstudio.db;

/**
 * The app models' binding and cursor helpers; the static methods are those of the ORM's DbHelper,
 * which the models call through this class name.
 */
public class DbHelper extends com.selvevio.android.db.DbHelper {
}
