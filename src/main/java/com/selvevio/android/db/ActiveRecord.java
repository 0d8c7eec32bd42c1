package com.selvevio.android.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The abstract class which Java objects extend if there is a corresponding table in the database.
 *
 * An instance of this class does nothing with the database on its own; every method that reads or writes
 * data takes an SQLiteDatabase as a parameter.
 */
public abstract class ActiveRecord {

    private static final String TAG = "ActiveRecord";
    protected static final int COMPILED_STATEMENT_INSERT = 0;
    protected static final int COMPILED_STATEMENT_UPDATE = 1;
    protected static final int COMPILED_STATEMENT_DELETE = 2;
    private static Map<String, FieldValueWriter> myValueWriters;

    @DbColumn(primaryKey = true)
    public Long _id;
    private boolean lazy = false;

    private Map<String, ColumnDefinition> myColumnDefinitions;
    private List<Field> myOneToManyCursorFields;

    public ActiveRecord() {
        String clazz = this.getClass().getName();

        // The writer map is static and shared by every subclass. Entries are keyed by class name and
        // column name, and each class's getFieldValueWriters() override is added when it is first constructed.
        if (myValueWriters == null) {
            myValueWriters = new HashMap<String, FieldValueWriter>();
        }
        if (!oneToManyCursorFields.containsKey(clazz)) {
            for (Map.Entry<String, FieldValueWriter> entry : this.getFieldValueWriters().entrySet()) {
                myValueWriters.put(clazz + "#" + entry.getKey(), entry.getValue());
            }
        }

        // The per-class cache of OneToManyCursor fields avoids repeating the reflection scan for
        // every instance, including those created for each row in query().
        myOneToManyCursorFields = oneToManyCursorFields.get(clazz);
        if (myOneToManyCursorFields == null) {
            myOneToManyCursorFields = DatabaseUtils.getOneToManyCursorFields(this);
            oneToManyCursorFields.put(clazz, myOneToManyCursorFields);
        }
    }

    private static HashMap<String, List<Field>> oneToManyCursorFields = new HashMap<String, List<Field>>();
    @SuppressLint("UseSparseArrays")
    protected static Map<Integer, Map<String, SQLiteStatement>> mCompiledStatementsCache = new HashMap<Integer, Map<String, SQLiteStatement>>();

    /**
     * Uses some reflection to obtain the name of the table
     * @return the name of the table based on the name of the class.
     */
    public final String getTableName() {
        return DatabaseUtils.getTableName(this.getClass());
    }

    /**
     * Gets the database ID for the record, or null if it has not yet been saved.
     * @return the database ID
     */
    public Long getId() {
        return this._id;
    }

    public boolean isLazy() {
        return this.lazy;
    }

    public void setLazy(boolean isLazy) {
        this.lazy = isLazy;
    }

    /**
     * Saves the current instance to the database. If this is a new record and the _id field is not set, the ID will
     * be set before this method returns.
     * @param db
     * @return the _id field value
     */
    public Long save(SQLiteDatabase db) throws DatabaseException {
        SQLiteStatement statement;

        // A null _id selects INSERT. Any non-null _id selects UPDATE, even when no row with that
        // ID exists, and in that case nothing is written.
        if(this._id == null) {
            statement = getCompiledStatement(db, COMPILED_STATEMENT_INSERT);
        } else {
            statement = getCompiledStatement(db, COMPILED_STATEMENT_UPDATE);
        }
        // Cached statements keep the bindings from their previous use, so they are cleared before
        // the new values are bound.
        statement.clearBindings();

        List<ColumnDefinition> definitions = SelveVioDatabaseHelper.getColumnDefinitions(this);
        int i = 0;
        for(; i<definitions.size(); i++) {
            ColumnDefinition definition = definitions.get(i);
            // Parameter indices are 1-based and follow the column definition order, which is the
            // same order used to build the SQL in getCompiledStatement.
            definition.insertInstanceValueIntoPreparedStatement(this, statement, i+1);
        }

        if(this._id == null) {
            this._id = statement.executeInsert();
        } else {
            // The UPDATE SQL ends with "WHERE _id=?", so the ID is bound to the slot after the
            // last column. With 3 columns, i ends at 3 and the ID goes to index 4.
            statement.bindLong(i+1, this._id);
            statement.execute();
        }

        return this._id;
    }

    /**
     * Internally, combines a selectAllOnColumns method with a save operation based on whether or
     * not a matching record exists. If a match exists, that row is updated with the current values
     * of this instance.  If no match exists, this instance is saved as a new record.
     * @param db
     * @param columnNames
     * @return the ID of the resulting entry
     * @throws DatabaseException
     * @throws NoSuchFieldException
     */
    public Long updateOrSave(SQLiteDatabase db, String... columnNames) throws DatabaseException, NoSuchFieldException {
        ActiveRecord existingEntry;

        // The lookup runs only for unsaved instances. If _id is already set, the column match is
        // skipped and the row with that ID is updated.
        if (this._id == null) {
            List<ActiveRecord> results = this.selectAllOnColumns(db, columnNames);
            // When several rows match, no row is written and an exception is thrown. When none
            // match, _id stays null and save() inserts.
            if(results.size() > 1) {
                throw new DatabaseException("More than one record was found attempting to update based on an instance");
            } else if (results.size() == 1) {
                existingEntry = results.get(0);
                this._id = existingEntry.getId();
            }
        }
        return this.save(db);
    }

    /**
     * Reloads the record by its _id, ensuring that the object will have all fields filled.
     * @param db
     * @return true if the record was found
     * @throws DatabaseException
     */
    public boolean refresh(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        // The flag is cleared before querying. If the row is missing, the instance stays marked as
        // not lazy even though no fields were loaded.
        this.lazy = false;

        String selection = "SELECT * FROM " + getTableName() + " WHERE _id=? LIMIT 1";
        // _id must be non-null here. An unsaved record causes a NullPointerException.
        Cursor cursor = db.rawQuery(selection, new String[] {this._id.toString()});
        boolean result = cursor.moveToNext();
        if(result) {
            this.populateFromCursor(db, cursor);
        }
        cursor.close();
        return result;
    }

    /**
     * Equivalent to calling refresh(db) if the object IS lazy or doing nothing if it ISN'T.
     * @param db
     * @throws DatabaseException
     * @return true if a refresh was performed and found the record. False otherwise.
     */
    public boolean refreshIfLazy(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException {
        boolean result = false;
        if(lazy) {
            result = this.refresh(db);
        }
        return result;
    }

    /**
     * Remove the current instance from the database. This requires an _id record field.
     * If a row was deleted, this will set the ID to null.
     * @param db a database
     * @return true if at least one row was deleted, false otherwise
     * @throws DatabaseException if the ID was not set (meaning the record isn't in the database)
     */
    public boolean delete(SQLiteDatabase db) throws DatabaseException {
        // Constraint handlers may delete or update referencing rows. The transaction makes those
        // changes and this delete commit or roll back together, and nested deletes join it.
        db.beginTransaction();
        boolean result = false;
        try {
            if(this.getId() == null) {
                throw new DatabaseException("Record does not have an _id, meaning it is not in the database.");
            }

            // Constraints run before this row is deleted, so cascades see the parent row while
            // they update or delete the rows that reference it.
            List<Constraint> constraints = SelveVioDatabaseHelper.getDeleteConstraints(this);
            if(constraints != null) {
                for(Constraint c : constraints) {
                    c.applyConstraint(this, db);
                }
            }

            int rowsDeleted;
            try {
                SQLiteStatement statement = getCompiledStatement(db, COMPILED_STATEMENT_DELETE);
                statement.bindLong(1, this._id);
                rowsDeleted = statement.executeUpdateDelete();
            }
            catch(Exception sqe) {
                // Any failure of the DELETE statement is reported as a native foreign key
                // violation, whatever the actual cause.
                throw new DatabaseException(sqe, DatabaseException.DatabaseExceptionType.NATIVE_FOREIGN_KEY_CONSTRAINT_VIOLATION);
            }
            result = rowsDeleted > 0;

            if(result == true) {
                this._id = null;
                if(rowsDeleted > 1) {
                    Log.w(TAG, "Expected one row in table '" + getTableName() + "' to be deleted, but was " + rowsDeleted);
                }
            }
            // This is reached only if no exception was thrown. Otherwise endTransaction rolls back
            // every cascaded change.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Get a single instance of ActiveRecord by ID from this record's table.
     *
     * @param db a database
     * @param id the ID of the record
     * @return an instance of ActiveRecord, or null if not found.
     */
    public <T extends ActiveRecord> T byId(SQLiteDatabase db, Long id) throws DatabaseException, NoSuchFieldException {
        // id must be non-null. Only the first matching row is returned.
        String where = "_id = " + id.toString();
        T result = null;

        List<T> results = this.selectWhere(db, where);
        if(results.size() > 0) {
            result = results.get(0);
        }
        return result;
    }

    /**
     * Query for at most one result. This will default to the first instance in the
     * database based on the sort order if more than one are found. Matches are based on the record fields set for this instance.
     * @param db
     * @return instance of ActiveRecord on success or null if one was not found
     */
    public <T extends ActiveRecord> T selectOne(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException
    {
        T result = null;
        WhereSqlBuilder whereSqlBuilder = new WhereSqlBuilder(this);
        String whereStatement = whereSqlBuilder.getSql();
        // The "1" is passed as the LIMIT clause. With no orderBy, which row comes back is up to
        // SQLite.
        List<T> shouldHaveZeroOrOneResults = query(db, null, whereStatement, null, null, null, null, "1");

        if(shouldHaveZeroOrOneResults.size() > 0) {
            result = shouldHaveZeroOrOneResults.get(0);
        }
        return result;
    }

    /**
     * Runs the query returned by using the values in this instance to generate a SQL query. That is, any fields that are set on this
     * instance will be appended to a WHERE statement in the resulting SQL. The returned List will be empty if no matches are found.
     * @param db the database
     * @return a new list of objects representing the results of the query, or an empty list
     */
    @SuppressWarnings("unchecked")
    public <T extends ActiveRecord> List<T> selectAll(SQLiteDatabase db) throws DatabaseException, NoSuchFieldException
    {
        WhereSqlBuilder whereSqlBuilder = new WhereSqlBuilder(this);
        String whereStatement = whereSqlBuilder.getSql();
        return (List<T>) this.selectWhere(db, whereStatement);
    }

    /**
     * Uses the instance values on selected columns to generate the WHERE conditional of a SQL statement and
     * returns a list of instances that match.
     * @param db - the database
     * @param columnNames - varargs String list of the column names to select on
     * @return a new list of objects representing the results of the query, or an empty list
     */
    @SuppressWarnings("unchecked")
    public <T extends ActiveRecord> List<T> selectAllOnColumns(SQLiteDatabase db, String... columnNames) throws DatabaseException, NoSuchFieldException {
        WhereSqlBuilder whereSqlBuilder = new WhereSqlBuilder(this, columnNames);
        String whereStatement = whereSqlBuilder.getSql();
        return (List<T>) this.selectWhere(db, whereStatement);
    }

    /**
     * Creates a SELECT * FROM table WHERE [whereStatement] query, without any other variation.
     * @param db the database
     * @param whereStatement The WHERE conditional of a SQL statement
     * @return a new list of objects representing the results of the query, or an empty list
     */
    public <T extends ActiveRecord> List<T> selectWhere(SQLiteDatabase db, String whereStatement) throws DatabaseException, NoSuchFieldException {
        return this.query(db, null, whereStatement, null, null, null, null);
    }

    /**
     * Runs the query using the parameters passed into this method.
     * @param db - the database
     * @param columns - A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from the storage that isn't going to be used.
     * @param selection - A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs -You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy -A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped
     * @param having -A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used
     * @param orderBy -How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @return a list of objects that match on the query, or an empty list.
     * @throws DatabaseException
     * @throws NoSuchFieldException
     */
    public <T extends ActiveRecord> List<T> query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) throws DatabaseException, NoSuchFieldException {
        return query(db, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    /**
     * Runs the query using the parameters passed into this method.
     * @param db - the database
     * @param columns - A list of which columns to return. Passing null will return all columns, which is discouraged to prevent reading data from the storage that isn't going to be used.
     * @param selection - A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
     * @param selectionArgs -You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param groupBy -A filter declaring how to group rows, formatted as an SQL GROUP BY clause (excluding the GROUP BY itself). Passing null will cause the rows to not be grouped
     * @param having -A filter declare which row groups to include in the cursor, if row grouping is being used, formatted as an SQL HAVING clause (excluding the HAVING itself). Passing null will cause all row groups to be included, and is required when row grouping is not being used
     * @param orderBy -How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     * @param limit - Limits the number of rows returned by the query, formatted as LIMIT clause. Passing null denotes no LIMIT clause.
     * @return a list of objects that match on the query, or an empty list.
     * @throws DatabaseException
     * @throws NoSuchFieldException
     */
    @SuppressWarnings("unchecked")
    public <T extends ActiveRecord> List<T> query(SQLiteDatabase db, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws DatabaseException, NoSuchFieldException {
        Cursor cursor = db.query(this.getTableName(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        ArrayList<T> result = new ArrayList<T>();
        while(cursor.moveToNext()) {
            try {
                // Each row creates a new instance of the runtime subclass. That subclass therefore
                // needs an accessible no-argument constructor, or a RuntimeException is thrown.
                T obj = (T) this.getClass().newInstance();
                obj.populateFromCursor(db, cursor);
                result.add(obj);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        if(!cursor.isClosed()) {
            cursor.close();
        }
        return result;
    }

    /**
     * Performs a count against the database, with a query that produces a count of records that contain the _id
     * field and match the where statement.
     * @param db - the database being acted on
     * @param whereStatement - a WHERE statement (excluding the WHERE keyword itself)
     * @return the number of records matching the query.
     */
    public int countWhere(SQLiteDatabase db, String whereStatement) {
        int result = 0;
        // whereStatement is concatenated as is. Passing null produces the text "WHERE null", which
        // matches no rows.
        String query = "SELECT COUNT(_id) FROM " + getTableName() + " WHERE " + whereStatement;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Performs a count against the database.
     * @return the number of records in the table for this object type.
     */
    public int countAll(SQLiteDatabase db) {
        int result = 0;
        String query = "SELECT COUNT(_id) FROM " + getTableName();
        Cursor cursor = db.rawQuery(query, null);
        if(cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Sets the value of the field corresponding to the column name to
     * null on the instance object. This will not happen in the database without a call to save() after using this method.
     * @param columnName the name of the column to set to null.
     * @throws DatabaseException
     */
    public void setColumnToNull(String columnName) throws DatabaseException {
        try {
            // Any failure, including an unknown column or a primitive field that cannot take null,
            // is wrapped in a DatabaseException.
            Field field = DatabaseUtils.getFieldQuietly(this, columnName);
            field.set(this, null);
        }
        catch(Exception ex) {
            throw new DatabaseException(ex);
        }
    }

    /**
     * Use a cursor to read values and populate the fields for the object.
     * @param db Database connection
     * @param newCursor a cursor that is selecting on "*", meaning that each of the columns will be found matching a field in the extending class.
     * @throws DatabaseException
     * @throws NoSuchFieldException
     */
    public void populateFromCursor(SQLiteDatabase db, Cursor newCursor) throws DatabaseException, NoSuchFieldException  {
        String[] columnNames = newCursor.getColumnNames();
        // One-to-many cursors are attached after the column fields are filled, because a
        // OneToManyCursor is built from this record and may rely on its _id.
        this.populateFromCursorOnColumns(db, newCursor, columnNames);
        this.handleOneToManyRelationships(db);
        this.lazy = false;
    }

    /**
     * Use a cursor to read values of the given columns and populate the matching fields for the object.
     * @param db Database connection
     * @param newCursor a cursor that contains the given columns.
     * @throws DatabaseException
     */
    public void populateFromCursorOnColumns(SQLiteDatabase db, Cursor newCursor, String ... columnNames) throws DatabaseException, NoSuchFieldException  {
        // The flag stays set when only some columns are loaded. populateFromCursor clears it only
        // after every column has been read.
        this.lazy = true;
        this.getColumnDefinitions();

        for (String colName : columnNames) {
            // Every column name must match a field definition. An unknown column, such as an
            // alias, makes defn null and causes a NullPointerException.
            ColumnDefinition defn = myColumnDefinitions.get(colName);

            // Writers are resolved in this order: the writer already cached on the definition,
            // then the shared map, then one built from the field type. A newly built writer is
            // stored in the map for reuse.
            String writerKey = this.getClass().getName() + "#" + colName;
            if (defn.writer == null) {
                defn.writer = myValueWriters.get(writerKey);
            }
            if (defn.writer == null) {
                defn.writer = getFieldValueWriter(defn.field);
                myValueWriters.put(writerKey, defn.writer);
            }
            // A field type with no writer, which happens when the DataType falls to the default
            // case, is silently left unset.
            if (defn.writer != null) {
                // The column is identified by name here. The index-based write() overloads below
                // are presumably reached by resolving the index from the cursor.
                defn.writer.write(this, defn.field, colName, newCursor, db);
            }
        }
    }

    /**
     * Finds all the ColumnDefinitions of the instance fields, plus the _id field, and caches them in the myColumnDefinitions map.
     */
    public void getColumnDefinitions() throws NoSuchFieldException {
        // Built once per instance. _id is added explicitly so the primary key can be populated
        // from a cursor.
        if(myColumnDefinitions == null) {
            myColumnDefinitions = SelveVioDatabaseHelper.getColumnDefinitionsMap(this);
            ColumnDefinition colDef = new ColumnDefinition(this.getClass().getField("_id"));
            myColumnDefinitions.put("_id", colDef);
        }

    }

    /**
     * Return a map of FieldValueWriter objects to populate individual fields. Override to supply special writers.
     * @return new Map<String,FieldValueWriter>() - this will be populated internally and cached by column name.
     */
    public Map<String,FieldValueWriter> getFieldValueWriters() {
        return new HashMap<String,FieldValueWriter>();
    }

    /**
     * Produces a FieldValueWriter to write values from a cursor into an ActiveRecord field, chosen by the DataType
     * of the field's Java type.
     * @param field
     * @return new FieldValueWriter() that will write to the field, or null if the type is not handled.
     */
    public FieldValueWriter getFieldValueWriter(Field field) {
        FieldValueWriter result = null;
        String fieldType = field.getType().getName();
        DataType dataType = DataType.getTypeForJavaType(fieldType);

        switch(dataType) {
            case STRING:
                result = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord record, Field f, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception {
                        String value = cursor.getString(index);
                        f.set(record, value);
                    }
                };
                break;
            case INTEGER:
                result = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord record, Field f, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception {
                        if (setNullIfNull(record, f, index, cursor)) return;
                        Integer value = cursor.getInt(index);
                        f.set(record, value);
                    }
                };
                break;
            case DOUBLE:
                result = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord record, Field f, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception {
                        if (setNullIfNull(record, f, index, cursor)) return;
                        Double value = cursor.getDouble(index);
                        f.set(record, value);
                    }
                };
                break;
            case FLOAT:
                result = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord record, Field f, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception {
                        if (setNullIfNull(record, f, index, cursor)) return;
                        Float value = cursor.getFloat(index);
                        f.set(record, value);
                    }
                };
                break;
            case DATE:
                //Below reads in a long from the DB and calls the Date constructor which takes a long
                result = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord record, Field f, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception {
                        // The stored value is treated as epoch milliseconds.
                        if (setNullIfNull(record, f, index, cursor)) return;
                        Long dateMilliseconds = cursor.getLong(index);
                        Date date = new Date(dateMilliseconds);
                        f.set(record, date);
                    }

                };
                break;
            case LONG:
                result = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord record, Field f, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception {
                        if (setNullIfNull(record, f, index, cursor)) return;
                        Long value = cursor.getLong(index);
                        f.set(record, value);
                    }
                };
                break;
            case SHORT:
                result = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord record, Field f, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception {
                        if (setNullIfNull(record, f, index, cursor)) return;
                        Short value = cursor.getShort(index);
                        f.set(record, value);
                    }
                };
                break;
            case BOOLEAN:
                //Below reads in 0 or 1 and determines Boolean true or false from that.
                result = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord record, Field f, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception {
                        // Only the value 1 maps to true. Any other value, such as 2, maps to false.
                        if (cursor.getInt(index) == 1) {
                            f.set(record, Boolean.TRUE);
                        } else {
                            f.set(record, Boolean.FALSE);
                        }
                    }
                };
                break;
            case FOREIGN_KEY:
                /*
                    The "foreign object" is created with the stored ID and refreshed from the database unless
                    it is lazy-loaded, in which case only the ID is set and the lazy flag is set to true.
                */
                result = new FieldValueWriter() {
                    @Override
                    public void write(ActiveRecord record, Field f, String columnName, int index, Cursor cursor, SQLiteDatabase db) throws Exception {
                        if (setNullIfNull(record, f, index, cursor)) return;
                        Long foreignId = cursor.getLong(index);
                        Class<?> foreignClass = f.getType();
                        ActiveRecord foreignObj = (ActiveRecord) foreignClass.newInstance();
                        foreignObj._id = foreignId; // Won't set the lazy flag.

                        if (DatabaseUtils.shouldBeLazyLoaded(f)) {
                            foreignObj.lazy = true;
                        } else {
                            // An eager load recurses through populateFromCursor. If foreign keys
                            // form a cycle and none is lazy, this never terminates. When the row
                            // is missing, refresh returns false and the object keeps only its ID.
                            foreignObj.refresh(db);  // Loads the full record and clears the lazy flag.
                        }
                        f.set(record, foreignObj);
                    }
                };
                break;
            default:
                break;
        }
        return result;
    }

    private static boolean setNullIfNull(ActiveRecord record, Field f, int index, Cursor cursor) throws IllegalAccessException {
        if (cursor.isNull(index) && !f.getType().isPrimitive()) {
            f.set(record, null);
            return true;
        }
        return false;
    }

    /**
     * Populate all OneToManyCursor fields of this record with new cursors.
     *
     * @param db Database for the cursor to operate on
     * @throws DatabaseException
     */
    public void handleOneToManyRelationships(SQLiteDatabase db) throws DatabaseException {
        for (Field f : myOneToManyCursorFields) {
            OneToManyCursor<ActiveRecord> cursor = new OneToManyCursor<ActiveRecord>(db, f, this);
            try {
                f.set(this, cursor);
            }
            catch (IllegalAccessException iae) {
                throw new DatabaseException("Failed to set up OneToManyCursor for field: " + f.getName(), iae);
            }
        }
    }

    /**
     * Iterates through all the column definitions and grabs all the key-value pairs.
     * @return ContentValues of all the key-value pairs
     */
    public ContentValues buildContentValues() throws DatabaseException {
        ContentValues values = new ContentValues();
        List<ColumnDefinition> definitions = SelveVioDatabaseHelper.getColumnDefinitions(this);
        for(ColumnDefinition definition : definitions) {
            definition.insertInstanceValueIntoContentValues(this, values);
        }
        return values;
    }

    /**
     * Builds the CREATE TABLE statement for this record's table and executes it against the database.
     * @param db - the database
     */
    public void onCreate(SQLiteDatabase db) {
        CreateTableSqlBuilder sqlBuilder = new CreateTableSqlBuilder(this);
        db.execSQL(sqlBuilder.getSql());
    }

    /**
     * Hook for upgrading this record's table. Does nothing by default; can be overridden.
     *
     * @param db - current database
     * @param oldVersion - current version of the database (before upgrade)
     * @param newVersion - version of the database being upgraded to
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Get the compiled statement from cache if it has been previously generated, compiling and caching it otherwise.
     * @param db - the database
     * @param statementType - use constants defined in the class
     * @return SQLiteStatement from the cache, or null for an unknown type
     */
    public SQLiteStatement getCompiledStatement(SQLiteDatabase db, int statementType) {
        SQLiteStatement statement = null;
        String table = getTableName();

        // The inner map for each statement type is created on first use.
        if(mCompiledStatementsCache.get(statementType) == null) {
            Map<String, SQLiteStatement> map = new HashMap<String, SQLiteStatement>();
            mCompiledStatementsCache.put(statementType, map);
        }
        statement = mCompiledStatementsCache.get(statementType).get(table);

        if(statement == null) {
            // The column order here must match the binding order used in save(). Both come from
            // the same getColumnDefinitions call.
            List<ColumnDefinition> columnsList = SelveVioDatabaseHelper.getColumnDefinitions(this);
            Iterator<ColumnDefinition> it = columnsList.iterator();
            switch(statementType) {
                case COMPILED_STATEMENT_INSERT:
                    StringBuilder cols = new StringBuilder();
                    StringBuilder preps = new StringBuilder();
                    while(it.hasNext()) {
                        cols.append(it.next().getName());
                        preps.append('?');
                        if(it.hasNext()) {
                            cols.append(',');
                            preps.append(',');
                        }
                    }
                    // With columns a, b and c, this builds "INSERT INTO t (a,b,c) VALUES (?,?,?)".
                    statement = db.compileStatement("INSERT INTO " + table + " (" + cols + ") VALUES (" + preps + ")");
                    break;
                case COMPILED_STATEMENT_UPDATE:
                    StringBuilder sb = new StringBuilder();
                    while(it.hasNext()) {
                        sb.append(it.next().getName()).append("=?");
                        if(it.hasNext()) {
                            sb.append(',');
                        }
                    }
                    // The _id parameter is last, after one "=?" per column. save() binds it at
                    // index columns+1.
                    statement = db.compileStatement("UPDATE " + table + " SET " + sb + " WHERE _id=?");
                    break;
                case COMPILED_STATEMENT_DELETE:
                    statement = db.compileStatement("DELETE FROM " + table + " WHERE _id=?");
                    break;
                default:
                    return null;
            }
            mCompiledStatementsCache.get(statementType).put(table, statement);
        }
        return statement;
    }

    /**
     * Close all prepared statements cached.
     */
    public static void closeAllPreparedStatements() {
        // Closing every statement invalidates them for all tables. Clearing the map afterwards
        // forces them to be recompiled on next use.
        for(int type : mCompiledStatementsCache.keySet()) {
            for( SQLiteStatement statement : mCompiledStatementsCache.get(type).values()) {
                statement.close();
            }
        }
        mCompiledStatementsCache.clear();
    }
}
