package com.selvevio.android.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the CREATE TABLE statement of a record's table from its {@link DbColumn} fields:
 * _id INTEGER PRIMARY KEY, one column per field and, where SQLite enforces them, the foreign
 * key clauses. The fields are read here, so it also works before the helper has built its column
 * definitions (e.g. during onUpgrade).
 */
public class CreateTableSqlBuilder {

    private final ActiveRecord record;

    public CreateTableSqlBuilder(ActiveRecord record) {
        this.record = record;
    }

    public String getSql() {
        List<ColumnDefinition> definitions = new ArrayList<ColumnDefinition>();
        for (Field f : DatabaseUtils.getColumnFields(record.getClass())) {
            // _id is written as the primary key above, so a field of that name is skipped to avoid
            // a duplicate column.
            if (!f.getName().equals("_id")) {
                definitions.add(new ColumnDefinition(f));
            }
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(record.getTableName())
                .append(" (_id INTEGER PRIMARY KEY");
        for (ColumnDefinition definition : definitions) {
            definition.appendCreateStatementFragment(sql.append(", "));
        }
        // SQLite requires table constraints after all column definitions, hence a second loop.
        for (ColumnDefinition definition : definitions) {
            definition.appendForeignKeyConstraintFragment(sql);
        }
        return sql.append(")").toString();
    }
}
