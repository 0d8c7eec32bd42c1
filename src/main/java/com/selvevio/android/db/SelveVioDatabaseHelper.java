package com.selvevio.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table creation is deferred from onCreate to onOpen so the SQLite version and foreign key support
 * are known before any table is built.
 */
public abstract class SelveVioDatabaseHelper extends SQLiteOpenHelper {

    
    private static final String TAG = "SelveVioDatabaseHelper";
    // Keyed on class name
    private static Map<String, List<Constraint>> deleteConstraints = 
                new HashMap<String, List<Constraint>>();
    /**
     * Static maps keyed by table name are shared by every helper instance and are never cleared.
     */
    private static Map<String, List<ColumnDefinition>> columnDefinitions =
                new HashMap<String, List<ColumnDefinition>>();
    /**
     * Lazily filled cache of definitions keyed by field name; it is filled from columnDefinitions
     * the first time a table is requested.
     */
    private static Map<String, HashMap<String, ColumnDefinition>> columnDefinitionsCache =
                new HashMap<String, HashMap<String, ColumnDefinition>>();
    
    /*
     * These values can be set to reflect the installed version of SQLite, by calling
     * #setSQLiteVersions(int...)
     */
    
    // SQLite 3.4.0 is default
    public static int SQLiteMajorVersion = 3;
    public static int SQLiteMinorVersion = 4;
    public static int SQLiteBuildVersion = 0;
    
    // See #supportsForeignKeyConstraints
    public static ForeignKeySupport foreignKeySupport = ForeignKeySupport.NOT_SUPPORTED;
    
    // Members
    Class<? extends ActiveRecord> [] activeRecordClasses = null;
    /**
     * Set in onCreate and consumed in onOpen, which carries the "new database" signal across the
     * two callbacks.
     */
    private boolean onCreateCalled = false;
    private boolean initialized = false;
    
    public SelveVioDatabaseHelper(Context context, String name, int version, 
                Class<? extends ActiveRecord>... arClasses) {  
        super(context, name, null, version);
        this.activeRecordClasses = arClasses;
    }
    
    /**
     * This method cannot be overridden; it only records that the database
     * has been newly created. The active record tables are then created
     * from {@link #onOpen(SQLiteDatabase)}.
     */
    @Override
    public final void onCreate(SQLiteDatabase database) {
        // Database creation is only recorded here; the tables are created in onOpen once
        // initialization has run.
        this.onCreateCalled = true;
    }

    /**
     * Create the active record based tables, foreign key schema, and
     * other related db artifacts like triggers.
     * @param database the database to create tables in
     * @throws RuntimeException if there is an error instantiating an instance
     * of any of the registered {@link ActiveRecord} subclasses registered in
     * {@link #SelveVioDatabaseHelper(Context, String, int, Class...)}.
     */
    void createActiveRecordTables(SQLiteDatabase database) 
    throws RuntimeException {

        if (this.activeRecordClasses != null) {
            for (Class<? extends ActiveRecord> c : this.activeRecordClasses) {

                try {
                    // Each registered class needs a public no-argument constructor; any failure
                    // aborts creation as a RuntimeException.
                    ActiveRecord ar = c.newInstance();
                    ar.onCreate(database);
                } 
                catch (Throwable t) {
                    throw new RuntimeException(t);
                }
                
            }
        }
    }
    
    /**
     * Hook called after the active record tables have been created. Does
     * nothing by default; override to perform additional work.
     */
    public void afterActiveRecordTablesCreated(SQLiteDatabase database) {
        
    }
    
    /**
     * Calls onUpgrade on a new instance of each registered active record class.
     *  
     * @param newVersion
     * @param oldVersion
     * @param db
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // afterActiveRecordTablesUpgraded is called once every table has been upgraded.
        if (this.activeRecordClasses != null) {
            for (Class<? extends ActiveRecord> c : this.activeRecordClasses) {
                
                try {
                    ActiveRecord ar = c.newInstance();
                    ar.onUpgrade(db, oldVersion, newVersion);
                } 
                catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        this.afterActiveRecordTablesUpgraded(db, oldVersion, newVersion);
    }
    
    /**
     * Hook for work after the active record tables have been upgraded. Does
     * nothing by default.
     */
    public void afterActiveRecordTablesUpgraded(SQLiteDatabase database, int oldVersion, int newVersion) {
        
    }

    /**
     * Iterates all {@link ActiveRecord} derivatives registered with the instance and 
     * creates a Map of column definitions for each {@link ActiveRecord}
     */
    private void buildColumnDefinitionMap() {
        
        // Throws NullPointerException if the helper was built with no class array.
        for (Class<? extends ActiveRecord> clazz : this.activeRecordClasses) {
            final String tableName = DatabaseUtils.getTableName(clazz);
            List<ColumnDefinition> definitions = columnDefinitions.get(tableName);
            // A table that already has definitions, for example from an earlier helper, is skipped
            // so its columns are not added twice.
            if (definitions == null) {
                // Not already defined
                List<Field> fields = DatabaseUtils.getColumnFields(clazz);
                
                for (Field f : fields) {
                    // The _id column is left out of the definitions, so inserts and WHERE clauses
                    // built from them never include it.
                    if (f.getName().equals("_id"))
                        continue;
                    
                    ColumnDefinition cd = new ColumnDefinition(f);
                    addColumnDefinition(tableName, cd);
                }
            }
        }
    }
    
    private void addColumnDefinition(final String tableName, ColumnDefinition def) {

        List<ColumnDefinition> defs = columnDefinitions.get(tableName);
        if (defs == null) {
            defs = new ArrayList<ColumnDefinition>();
            columnDefinitions.put(tableName, defs);
        }
        
        defs.add(def);
    }
    
    /**
     * @param record whose class defined tablename is required
     * @return the list of column definitions
     */
    public static List<ColumnDefinition> getColumnDefinitions(ActiveRecord record) {
        final String tableName = DatabaseUtils.getTableName(record.getClass());
        return columnDefinitions.get(tableName);
    }
    
    /**
     * @param record whose column definitions are required
     * @param columnNames which should be included in the returned collection
     * @return ColumnDefinition instances for the column names specified
     */
    public static List<ColumnDefinition> getColumnDefinitions(ActiveRecord record, String... columnNames) {
        final String tableName = DatabaseUtils.getTableName(record.getClass());
        List<String> names = Arrays.asList(columnNames);
        List<ColumnDefinition> all = columnDefinitions.get(tableName);
        List<ColumnDefinition> filtered = new ArrayList<ColumnDefinition>();
        // Throws NullPointerException if the table has no definitions yet; unknown names are
        // simply left out.
        for (ColumnDefinition def : all) {
            final String name = def.getName();
            if (names.contains(name))
                filtered.add(def);
        }
        
        return filtered;
    }
    
    /**
     * @param record whose class defined column definition map is required
     * @return the collection of ColumnDefinition objects for the table
     * name specified as the return value from 
     * {@link DatabaseUtils#getTableName(Class)} for the {@link ActiveRecord}
     * parameter, keyed on field name.
     */
    public static HashMap<String, ColumnDefinition> getColumnDefinitionsMap(ActiveRecord record) {
        final String tableName = DatabaseUtils.getTableName(record.getClass());
        HashMap<String, ColumnDefinition> columnDefinitionsMap = columnDefinitionsCache.get(tableName);
        if (columnDefinitionsMap == null) {
            columnDefinitionsMap = new HashMap<String, ColumnDefinition>();
            List<ColumnDefinition> columnDefinitions = 
                        SelveVioDatabaseHelper.getColumnDefinitions(record);
            // Throws NullPointerException when the table has no definitions, before anything is
            // cached.
            for (ColumnDefinition columnDefinition : columnDefinitions) {
                columnDefinitionsMap.put(columnDefinition.fieldName, columnDefinition);
            }
            columnDefinitionsCache.put(tableName, columnDefinitionsMap);
        }
        return columnDefinitionsMap;
    }

    /**
     * Builds the map(s) of foreign key constraints to manage when SQLite
     * does not fully support foreign keys.
     * @param db
     */
    private void buildConstraintMaps(SQLiteDatabase db) {
        
        // Build maps for constraints that are not yet managed as SQLite foreign keys
        if (foreignKeySupport != ForeignKeySupport.FULL) {

            // With full support the database enforces deletes itself, so no constraint objects are
            // built.
            this.buildDeleteConstraintMap(db);
        }
    }

    @SuppressWarnings("unchecked")
    private void buildDeleteConstraintMap(SQLiteDatabase db) {
        
        for (Class<? extends ActiveRecord> clazz : this.activeRecordClasses) {
            
            // Iterate records and create delete constraint instances
            // for each foreign key in this table
            List<Field> foreignKeys = DatabaseUtils.getForeignKeyFields(clazz);
            for (Field f : foreignKeys) {
                
                // Constraints are keyed by the referenced class name, so deleting a record of that
                // class finds every foreign key pointing at it.
                String foreignClassName = f.getType().getName();
                
                DbColumn column = f.getAnnotation(DbColumn.class);
                
                Constraint constraint = null;
                // Same precedence as the DDL: cascade delete over set null, otherwise a plain
                // delete constraint.
                if (column.cascadeDelete()) {
                    constraint = new CascadeDeleteForeignKeyConstraint(clazz, f);
                }
                else if (column.cascadeSetNull()) {
                    constraint = new CascadeSetNullForeignKeyConstraint(clazz, f);
                }
                else {
                    constraint = new DeleteForeignKeyConstraint(clazz, f);
                }
                // Repeated initialization appends duplicate constraints, because this static list
                // is never reset.
                addDeleteConstraint(foreignClassName, constraint);
            }
        }
    }
    
    private void addDeleteConstraint(String className, Constraint constraint) {
        
        List<Constraint> constraints = deleteConstraints.get(className);
        if (constraints == null) {
            
            constraints = new ArrayList<Constraint>();
            deleteConstraints.put(className, constraints);
        }
        
        constraints.add(constraint);
    }
    
    /**
     * @param record  with the specified class name
     * @return the delete constraints registered for the record's class, or null
     */
    public static List<Constraint> getDeleteConstraints(ActiveRecord record) {
        return deleteConstraints.get(record.getClass().getName());
    }
    
    /**
     * Initialise any structures the helper will need, like constraint and column definitions
     * and database pragma values.
     */
    private void initialize(SQLiteDatabase db) {
        // Set first so a failure part way through is not retried on a later open.
        this.initialized = true;
        this.introspectDatabaseIfRequired(db);
        // Must follow introspection, since it reads foreignKeySupport.
        this.buildConstraintMaps(db);
        // Must run before createActiveRecordTables in onOpen, which relies on the definitions
        // being present.
        this.buildColumnDefinitionMap();
    }
    
    /**
     * Complete initialization, create the active record tables for a newly
     * created database, and set the database pragmas.
     */
    @Override
    public final void onOpen(SQLiteDatabase db) {

        if (this.onCreateCalled) {
            
            // We now complete initialization as the db is newly created and issue
            // a custom creation logic callback
            this.onCreateCalled = false;
            
            if (!this.initialized) {
                this.initialize(db);
            }
            
            // Create the active record tables
            this.createActiveRecordTables(db);
            
            // And finish off the create logic...
            this.afterActiveRecordTablesCreated(db);
        }
        else if (!this.initialized) {
            this.initialize(db);
        }

        // Trades durability on power loss for write speed.
        db.execSQL("PRAGMA synchronous=OFF");
        
        if (!db.isReadOnly() && supportsForeignKeyConstraints())
            db.execSQL("PRAGMA foreign_keys=ON;");
        
    }
    
    /**
     * @return whether SQLite foreign key constraints are fully supported
     */
    public static boolean supportsForeignKeyConstraints() {
        return foreignKeySupport == ForeignKeySupport.FULL;
    }
    
    /**
     * Set the SQLite version used by the Android platform to the values defined
     * by the parameters. Missing minor and build numbers are set to 0.
     * @param versionNumbers major, minor, then build in order.
     */
    void setSQLiteVersions(int ... versionNumbers) {
        
        if (versionNumbers.length > 0)
            SQLiteMajorVersion = versionNumbers[0];
        // A missing part resets that part to 0 rather than keeping the earlier value; an empty
        // array keeps the old major version.
        if (versionNumbers.length > 1)
            SQLiteMinorVersion = versionNumbers[1];
        else
            SQLiteMinorVersion = 0;
        if (versionNumbers.length > 2)
            SQLiteBuildVersion = versionNumbers[2];
        else
            SQLiteBuildVersion = 0;

        Log.i(TAG, "Set SQLite version to: " + SQLiteMajorVersion + "." + 
                    SQLiteMinorVersion + "." + SQLiteBuildVersion);
    }
    
    /**
     * Query the database for the installed SQLite version and its foreign
     * key support.
     * 
     * @param db {@link SQLiteDatabase} used to introspect sqlite_version.
     */
    protected void introspectDatabaseIfRequired(SQLiteDatabase db) {
        int [] versionNums = this.introspectSQLiteVersion(db);
        this.setSQLiteVersions(versionNums);
        
        foreignKeySupport = this.introspectForeignKeySupport(db);
    }
    
    /**
     * Determine whether the SQLite version installed reveals that it supports
     * foreign key constraints. If not, some implementations will be necessary to
     * constrain data for foreign key relationships.
     * @param db {@link SQLiteDatabase} used to introspect foreign key pragma.
     * @return {@link ForeignKeySupport} value to assign to value
     */
    ForeignKeySupport introspectForeignKeySupport(SQLiteDatabase db) {
        ForeignKeySupport fkSupport = ForeignKeySupport.NOT_SUPPORTED;
        
        // Try to enable foreign keys, then read back whether they are on
        db.execSQL("PRAGMA foreign_keys=ON;");
        
        final Cursor fkCursor = db.rawQuery("PRAGMA foreign_keys", null);
        if (fkCursor.moveToFirst()) {
            if (fkCursor.getInt(0) == 1) {
                fkSupport = ForeignKeySupport.FULL;
            }
            else 
                fkSupport = ForeignKeySupport.DECLARATIONS;
        }
        Log.i(TAG, "SQLite installed supports foreign keys: " + String.valueOf(fkSupport));
        
        if (!fkCursor.isClosed())
            fkCursor.close();
        
        return fkSupport;
    }
    
    /**
     * Ensure active record prepared statements and the like are cleaned up
     * when the database has been closed normally.
     */
    @Override
    public void close() {
        ActiveRecord.closeAllPreparedStatements();
        super.close();
    }

    /**
     * @param db
     * @return The sqlite version compiled into the Android platform
     */
    int[] introspectSQLiteVersion(SQLiteDatabase db) {
        
        // The cursor is not closed here.
        final Cursor sqliteVersion = db.rawQuery("select sqlite_version() AS sqlite_version", null);
        StringBuilder resultBuilder = new StringBuilder();
        while (sqliteVersion.moveToNext()) {
            resultBuilder.append(sqliteVersion.getString(0));
        }
        String sqliteVersionString = resultBuilder.toString();
        
        return parseVersionNumbersFromVersionString(sqliteVersionString);
    }
    
    int [] parseVersionNumbersFromVersionString(String sqliteVersionStr) {
        
        int [] result = new int [0];
        if (sqliteVersionStr != null && sqliteVersionStr.length() > 0) {
            
            String [] parts = sqliteVersionStr.split("\\.");
            int index  = 0;
            result = new int [parts.length];
            for (String part : parts) {
                // A non-numeric part such as "0-beta" throws NumberFormatException; "3.7.11" gives
                // [3, 7, 11].
                result[index++] = Integer.parseInt(part);
            }
        }
        return result;
    }

}
