package com.selvevio.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * The value of a record field that stands for the rows of another table referencing the record.
 * No model of the app has such a field, so nothing queries through it.
 */
public class OneToManyCursor<T extends ActiveRecord> {

    public OneToManyCursor(SQLiteDatabase db, Field field, ActiveRecord owner) {
    }
}
