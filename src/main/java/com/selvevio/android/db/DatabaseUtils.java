package com.selvevio.android.db;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers that map record classes to tables and fields to columns.
 */
public class DatabaseUtils {

    /**
     * @return the table name: the simple name of the class
     */
    public static String getTableName(Class<?> clazz) {
        // Renaming a record class renames its table, so rows stored under the old name are no
        // longer found.
        return clazz.getSimpleName();
    }

    /**
     * @return the column name of a field: the field name
     */
    public static String getColumnNameFromField(Field field) {
        // Likewise, renaming a field renames its column.
        return field.getName();
    }

    /**
     * @return the {@link DbColumn} fields of the class and its superclasses, superclass fields first
     */
    public static List<Field> getColumnFields(Class<?> clazz) {
        List<Field> result = new ArrayList<Field>();
        // Recursion ends at Object, or at null for interfaces and primitives, which have no
        // superclass.
        if (clazz == null || clazz == Object.class) {
            return result;
        }
        // Superclass columns come first, e.g. ResourceRecord's url, etag, lastModified and
        // lastPolled before a subclass's own. Java does not specify the order within one class.
        result.addAll(getColumnFields(clazz.getSuperclass()));
        for (Field f : clazz.getDeclaredFields()) {
            // Static fields are skipped even when annotated, since they hold no per-row value.
            if (f.isAnnotationPresent(DbColumn.class) && !Modifier.isStatic(f.getModifiers())) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * @return the column fields whose type is an {@link ActiveRecord}
     */
    public static List<Field> getForeignKeyFields(Class<?> clazz) {
        List<Field> result = new ArrayList<Field>();
        for (Field f : getColumnFields(clazz)) {
            if (ActiveRecord.class.isAssignableFrom(f.getType())) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * @return the public fields of the record that hold a {@link OneToManyCursor}
     */
    public static List<Field> getOneToManyCursorFields(ActiveRecord record) {
        List<Field> result = new ArrayList<Field>();
        // getFields returns only public fields, inherited ones included.
        for (Field f : record.getClass().getFields()) {
            if (OneToManyCursor.class.isAssignableFrom(f.getType())) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * @return the public field of that name, or null if there is none
     */
    public static Field getFieldQuietly(ActiveRecord record, String fieldName) {
        try {
            return record.getClass().getField(fieldName);
        }
        catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * @return the value of the named field of the record
     * @throws NullPointerException if the record has no such public field
     */
    public static Object getObject(ActiveRecord record, String fieldName) throws IllegalAccessException {
        return getFieldQuietly(record, fieldName).get(record);
    }

    /**
     * Foreign records read from a cursor hold only their _id and are marked lazy; callers load
     * the rest with refreshIfLazy, as the hand-written models do.
     */
    public static boolean shouldBeLazyLoaded(Field field) {
        // The field is not consulted, so every foreign record is lazy.
        return true;
    }

    public static <T extends ActiveRecord> T newInstance(Class<T> clazz) {
        try {
            // The class needs an accessible no-argument constructor, so an abstract class such as
            // ResourceRecord fails here. Any exception becomes a RuntimeException.
            return clazz.newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException("Cannot create an instance of " + clazz.getName(), e);
        }
    }
}
