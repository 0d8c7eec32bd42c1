package com.selvevio.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * The value of a record field that stands for the rows of another table referencing the record.
 * It keeps what is needed to query them: the database, the field and the owning record.
 */
public class OneToManyCursor<T extends ActiveRecord> {

    private final SQLiteDatabase db;
    private final Field field;
    private final ActiveRecord owner;

    public OneToManyCursor(SQLiteDatabase db, Field field, ActiveRecord owner) {
        this.db = db;
        this.field = field;
        this.owner = owner;
    }
}
