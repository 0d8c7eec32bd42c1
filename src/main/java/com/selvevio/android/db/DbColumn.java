package com.selvevio.android.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of an {@link ActiveRecord} as a column of its table; the column is named
 * after the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {

    boolean primaryKey() default false;

    /** For a foreign key: deleting the referenced row deletes this row. */
    boolean cascadeDelete() default false;

    /** For a foreign key: deleting the referenced row sets this column to NULL. */
    boolean cascadeSetNull() default false;
}
