package com.selvevio.android.db;

import java.util.List;

/**
 * Builds the WHERE condition (without the keyword) that matches a record by its field values,
 * joined with AND. With no column names, every non-null column field is used; with column names,
 * just those columns, a null value matching IS NULL.
 */
public class WhereSqlBuilder {

    private final ActiveRecord record;
    private final String[] columns;

    public WhereSqlBuilder(ActiveRecord record, String... columns) {
        this.record = record;
        this.columns = columns;
    }

    /**
     * @return the condition, or null when there is nothing to match on (all rows)
     */
    public String getSql() throws DatabaseException {
        // Null and an empty array both mean every non-null column. A varargs call with no columns
        // passes an empty array.
        boolean named = columns != null && columns.length > 0;
        List<ColumnDefinition> definitions = named
                ? SelveVioDatabaseHelper.getColumnDefinitions(record, columns)
                : SelveVioDatabaseHelper.getColumnDefinitions(record);
        StringBuilder where = new StringBuilder();
        for (ColumnDefinition definition : definitions) {
            definition.appendWhereClauseInstanceValueIntoBuilder(record, where, named);
        }
        // An empty condition comes back as null, which SQLiteDatabase's query and delete methods
        // take as no WHERE clause.
        return where.length() == 0 ? null : where.toString();
    }
}
