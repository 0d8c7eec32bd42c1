package com.selvevio.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * Encapsulates the definition of a column
 *
 */
class ColumnDefinition implements Comparable<ColumnDefinition> {

    private static final String TAG = "ColumnDefinition";
    
    // Member fields
    Field field;
    /**
     * Java field name, used to read the value by reflection; it can differ from the SQL column
     * name held in name.
     */
    String fieldName;
    /**
     * SQL column name derived from the field; this is the key used in ContentValues and CREATE
     * statements, and the only key compareTo orders on.
     */
    String name;
    DataType type;
    boolean isPrimaryKey = false;
    String foreignTableName;
    /**
     * Never assigned by the code shown here, so it stays null unless set from elsewhere in the
     * package.
     */
    FieldValueWriter writer;
    boolean cascadeDelete = false;
    boolean cascadeSetNull = false;
    
    /**
     * Default constructor
     */
    ColumnDefinition() {
    }

    /**
     * Constructor
     * @param annotation
     * @param field
     * @throws IllegalArgumentException if provided annotation cannot be converted to 
     * valid {@link DbColumn} object, or the specified field could not be treated
     * as a valid member field.
     */
    public ColumnDefinition(DbColumn annotation, Field field) {
        // Initialization failures surface as IllegalArgumentException from the constructor, so no
        // half-built definition is ever returned.
        initialize(annotation, field);
    }
    
    /**
     * Constructor
     * @param field
     * @throws IllegalArgumentException if the specified field does not have a {@link DbColumn}
     * annotation, or some other reason exists why the field cannot be treated as a valid member field                   
     */
    ColumnDefinition(Field field) {
        // A field without the annotation yields null, which fails the test below and is rejected
        // rather than mapped with defaults.
        Annotation annotation = field.getAnnotation(DbColumn.class);
        if (annotation != null && annotation instanceof DbColumn) {
            DbColumn column = (DbColumn) annotation;
            initialize(column, field);
        }
        else {
            throw new IllegalArgumentException("The specified field must have a " +
                        "DbColumn annotation.");
        }
    }
    
    public boolean isPrimaryKey() {
        return this.isPrimaryKey;
    }
    
    /**
     * Initialise the column based on the field name and annotation
     * @param DbColumn annotated object for the column
     * @param field
     * @throws IllegalArgumentException if provided annotation cannot be converted to 
     * valid {@link DbColumn} object, or the specified field could not be treated
     * as a valid member field.
     */
    private void initialize(DbColumn column, Field field) {
        
        // Store reference to field
        this.field = field;
        this.fieldName = field.getName();
        
        // Get the column name
        this.name = DatabaseUtils.getColumnNameFromField(field);
        
        // Set the column data type
        String clazz = field.getType().getName();
        // The type is chosen from the field's declared Java class name, so a boxed and a primitive
        // field may map differently; every value accessor below casts to the boxed type for its
        // case.
        this.type = DataType.getTypeForJavaType(clazz);
        
        // If we're dealing with a foreign key get the foreign table name
        if (type == DataType.FOREIGN_KEY) { 
            // The referenced table name is only resolved for foreign keys; for every other type
            // foreignTableName stays null, which is what keeps appendForeignKeyConstraintFragment
            // from emitting a constraint.
            this.foreignTableName = this.getForeignKeyTableName(field);
        }
        
        // Set primary key
        this.isPrimaryKey = column.primaryKey();
        
        // Set cascade by deletes
        this.cascadeDelete = column.cascadeDelete();
        // Both cascade flags may be true; where they are combined, cascadeDelete wins and
        // cascadeSetNull is ignored.
        this.cascadeSetNull = column.cascadeSetNull();
        
    }
    
    /**
     * Get the table name for the specified foreign key field
     * @param field the field
     * @throws IllegalArgumentException
     * @return the table name
     */
    @SuppressWarnings("unchecked")
    private String getForeignKeyTableName(Field field) {
        Class clazz = field.getType();
        try {
            // Any failure to derive the table name is rethrown as IllegalArgumentException naming
            // the field, matching the constructor's documented contract.
            return DatabaseUtils.getTableName(clazz);
        } 
        catch (Exception e) {
            throw new IllegalArgumentException("Failed to get table name for " +
                "foreign key field: " + field.getName(), e);
        }
    }

    /**
     * Is the class provided by the clazz param some specialization or subclass
     * of {@link ActiveRecord}?
     * @param clazz
     */
    @SuppressWarnings("unchecked")
    boolean isActiveRecord(Class clazz) {
        // isAssignableFrom already covers every superclass, so when it is false the recursion up
        // the hierarchy also ends false; the recursion stops at Object, whose superclass is null.
        boolean result = ActiveRecord.class.isAssignableFrom(clazz);
        if (!result) {
            // Check the superclass
            Class superClass = clazz.getSuperclass();
            if (superClass != null)
                result = isActiveRecord(superClass);
        }
        return result;
    }
    
    /**
     * Insert a value from this column mapped to the instance of {@link ActiveRecord}
     * specified in the first parameter into the {@link SQLiteStatement} specified
     * in the {@link SQLiteStatement} param.  The data type is identified by the
     * type for this column definition and an index, which is one-based, into the 
     * prepared statement is assumed to already exist.  
     * @param instance
     * @param stmt
     * @param index in prepared statement for value
     * @throws DatabaseException if the value cannot be put into the prepared 
     * statement.
     */
    public void insertInstanceValueIntoPreparedStatement(ActiveRecord instance, 
                SQLiteStatement stmt, int index) 
        throws DatabaseException {
        
        // A null field value leaves the parameter at this index unbound, so whatever the statement
        // held there before stays in place unless the caller cleared the bindings.
        try {
            
            // A type with no matching case binds nothing and raises no error.
            switch (this.type) {

            case INTEGER:
                Integer intVal = (Integer)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (intVal != null)
                    DbHelper.bindInteger(stmt, index, intVal);
                break;

            case DOUBLE:
                Double doubleVal = (Double)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (doubleVal != null)
                    DbHelper.bindDouble(stmt, index, doubleVal);
                break;
                
            case DATE:
                Date dateVal = (Date)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (dateVal != null)
                    DbHelper.bindDate(stmt, index, dateVal);
                break;
                
            case LONG:
                Long longVal = (Long)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (longVal != null)
                    DbHelper.bindLong(stmt, index, longVal);
                break;
                
            case SHORT:
                Short shortVal = (Short)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (shortVal != null)
                    DbHelper.bindShort(stmt, index, shortVal);
                break;
                
            case FLOAT:
                Float floatVal = (Float)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (floatVal != null)
                    DbHelper.bindFloat(stmt, index, floatVal);
                break;
            
            case STRING:
                String stringVal = (String)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (stringVal != null)
                    DbHelper.bindString(stmt, index, stringVal);
                break;

            case BOOLEAN:
                Boolean boolVal = (Boolean)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (boolVal != null)
                    DbHelper.bindBoolean(stmt, index, boolVal);
                break;
                
            case FOREIGN_KEY:
                ActiveRecord foreignValue = (ActiveRecord)
                            DatabaseUtils.getObject(instance, 
                            this.fieldName);
                if (foreignValue != null)
                    DbHelper.bindActiveRecord(stmt, index, foreignValue);
                break;
            }
        }
        catch (IllegalAccessException iae) {
            // Reflection access failures become DatabaseException so callers handle one checked
            // type.
            throw new DatabaseException("DbColumn fields must be publicly accessible.", iae);
        }
        catch (NullPointerException npe) {
            // Catch null pointers and ignore
            Log.i(TAG, "Value not found for field " + this.fieldName);
        }
    }
    
    /**
     * Insert a value from this column mapped to the instance of {@link ActiveRecord}
     * specified in the first parameter into the {@link ContentValues} specified
     * in the second param. A null value is put into the {@link ContentValues}
     * as null.
     * @param instance
     * @param values
     * @throws DatabaseException if the value cannot be put into the {@link ContentValues}.
     */
    public void insertInstanceValueIntoContentValues(ActiveRecord instance, 
                ContentValues values) 
                throws DatabaseException {
        
        try {
            
            switch (this.type) {

            case INTEGER:
                Integer intVal = (Integer)DatabaseUtils.getObject(instance,
                            this.fieldName);
                // Unlike the prepared statement path, a null value is stored here as an explicit
                // SQL NULL instead of being skipped.
                values.put(this.name, intVal);
                break;

            case DOUBLE:
                Double doubleVal = (Double)DatabaseUtils.getObject(instance,
                            this.fieldName);
                values.put(this.name, doubleVal);
                break;
                
            case DATE:
                Date dateVal = (Date)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (dateVal != null) {
                    // Dates are stored as epoch milliseconds, e.g. 1970-01-01T00:00:01Z becomes
                    // 1000, matching the value the WHERE builder compares against.
                    Long longVal = dateVal.getTime();
                    values.put(this.name, longVal);
                }
                else {
                    // The cast selects the Long overload of put so the key is present with a null
                    // value.
                    values.put(name, (Long)null);
                }
                break;
                
            case LONG:
                Long longVal = (Long)DatabaseUtils.getObject(instance,
                            this.fieldName);
                values.put(this.name, longVal);
                break;
                
            case SHORT:
                Short shortVal = (Short)DatabaseUtils.getObject(instance,
                            this.fieldName);
                values.put(this.name, shortVal);
                break;
                
            case FLOAT:
                Float floatVal = (Float)DatabaseUtils.getObject(instance,
                            this.fieldName);
                values.put(this.name, floatVal);
                break;
            
            case STRING:
                String stringVal = (String)DatabaseUtils.getObject(instance,
                                this.fieldName);
                values.put(this.name, stringVal);
                break;

            case BOOLEAN:
                Boolean boolVal = (Boolean)DatabaseUtils.getObject(instance,
                            this.fieldName);
                values.put(this.name, boolVal);
                break;
                
            case FOREIGN_KEY:
                ActiveRecord foreignValue = (ActiveRecord)
                            DatabaseUtils.getObject(instance, 
                            this.fieldName);
                if (foreignValue != null) {
                    // Only the referenced record's id is stored; a referenced record with a null
                    // id is stored as NULL.
                    Long foreignId = foreignValue.getId();
                    values.put(this.name, foreignId);
                }
                else {
                    values.put(this.name, (Long)null);
                }
                break;
            }
        }
        catch (IllegalAccessException iae) {
            throw new DatabaseException("DbColumn fields must be publicly accessible.", iae);
        }
        catch (NullPointerException npe) {
            // Catch null pointers and ignore
            Log.i(TAG, "Value not found for field " + this.fieldName);
        }
    }
    
    /**
     * Append the column definitions to the {@link StringBuilder} provided in the
     * given parameter.  The column definitions are valid for a CREATE SQL 
     * statement.
     * 
     * e.g. "_id" INTEGER PRIMARY KEY
     * 
     * @param builder
     * @return the original StringBuilder instance provided in the given parameter
     */
    public StringBuilder appendCreateStatementFragment(StringBuilder builder) {
        
        // Definitions with no name or type append nothing, so the caller must not rely on this
        // always adding a column.
        final String colName = this.getName();
        final DataType type = this.getType();
        if (colName != null && type != null) {
            // Produces e.g. "title TEXT PRIMARY KEY"; no leading comma is added, so the caller
            // supplies separators between columns.
            builder.append(colName).append(" ").append(type.sqliteType());
            
            // Is this column a primary key?
            if (this.isPrimaryKey) {
                builder.append(" PRIMARY KEY");
            }
        }
        
        return builder;
    }
    
    public StringBuilder appendForeignKeyConstraintFragment(StringBuilder builder) {
        
        // The constraint is only emitted when the SQLite installed enforces foreign keys;
        // otherwise delete behaviour is handled through the constraint maps built by the helper.
        if (SelveVioDatabaseHelper.supportsForeignKeyConstraints() &&
            this.foreignTableName != null && this.name != null) {
            
            // Starts with its own comma so it can be appended directly after the column list, e.g.
            // ", FOREIGN KEY(owner) REFERENCES owners(_id) ON DELETE CASCADE".
            builder
            
               .append(", FOREIGN KEY(").append(this.getName()).append(") REFERENCES ")
               .append(this.foreignTableName).append("(_id)")
            
               .append(cascadeDelete ? " ON DELETE CASCADE" : (cascadeSetNull ? " ON DELETE SET NULL" : ""));
        }
        return builder;
    }
    
    public String getName() {
        return this.name;
    }
    
    public DataType getType() {
        return this.type;
    }
    
    @Override
    public int compareTo(ColumnDefinition another) {
        // Throws NullPointerException if either name is null.
        return this.name.compareTo(another.getName());
    }

    void setName(String name) {
        this.name = name;
    }

    void setType(DataType type) {
        this.type = type;
    }

    void setForeignTableName(String foreignTableName) {
        this.foreignTableName = foreignTableName;
    }

    void setPrimaryKey(boolean isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

    /**
     * Each clause appended here is joined to existing content with AND; with includeClauseForNull
     * false, a null value adds nothing at all to the WHERE.
     */
    public void appendWhereClauseInstanceValueIntoBuilder(ActiveRecord instance, StringBuilder where, boolean includeClauseForNull) 
        throws DatabaseException {

        try {
            
            switch (this.type) {

            case INTEGER:
            case DOUBLE: 
            case LONG:
            case SHORT:
            case FLOAT:
                appendNonStringWhereClause(instance, where, includeClauseForNull);
                break;
                
            case DATE:
                String longStrVal = null;
                Date dateVal = (Date)DatabaseUtils.getObject(instance,
                            this.fieldName);
                if (dateVal != null) {
                    Long longVal = dateVal.getTime();
                    // Compares against epoch milliseconds, the same form used when the date was
                    // written.
                    longStrVal = longVal.toString();
                }
                appendNonStringWhereClause(where, includeClauseForNull, longStrVal);
                break;
            
            case STRING:
                appendStringWhereClause(instance, where, includeClauseForNull);
                break;
                
            case BOOLEAN:
                appendBooleanWhereClause(instance, where, includeClauseForNull);
                break;

            case FOREIGN_KEY:
                String idStrVal = null;
                ActiveRecord foreignValue = (ActiveRecord)
                            DatabaseUtils.getObject(instance, 
                            this.fieldName);
                if (foreignValue != null) {
                    Long foreignId = foreignValue.getId();
                    // A referenced record that has no id yet is treated like a null reference.
                    if (foreignId != null)
                        idStrVal = foreignId.toString();
                }
                appendNonStringWhereClause(where, includeClauseForNull, idStrVal);
                break;
            }
        }
        catch (IllegalAccessException iae) {
            throw new DatabaseException("DbColumn fields must be publicly accessible.", iae);
        }
        catch (NullPointerException npe) {
            // Catch null pointers and ignore
            Log.i(TAG, "Value not found for field " + this.fieldName);
        }

    }
    
    /**
     * Appends an escaped string representation of the value associated on the 
     * {@link ActiveRecord} specified in the first method param and the field
     * described by this {@link ColumnDefinition} instance a SQL 'WHERE' clause 
     * that is appended to the {@link StringBuilder} provided in the method 
     * call.
     * @param instance
     * @param whereClauseBuilder
     * @param includeOperator - whether an 'IS NULL' clause is appended when
     * the value is null.
     * @throws IllegalAccessException
     */
    void appendStringWhereClause(ActiveRecord instance, StringBuilder whereClauseBuilder, boolean includeOperator) 
        throws IllegalAccessException {
        
        String value = (String)DatabaseUtils.getObject(instance, 
                    fieldName);

        if (value != null) {
            // sqlEscapeString wraps the value in single quotes and doubles embedded quotes, e.g.
            // O'Neil becomes 'O''Neil'.
            value = android.database.DatabaseUtils.sqlEscapeString(value);
            appendAndStatementIfHasContent(whereClauseBuilder);
            // The clause uses the SQL column name held in name, not the Java field name.
            whereClauseBuilder.append(this.name).append(" = ").append(value);
        }
        else if (includeOperator) {
            appendAndStatementIfHasContent(whereClauseBuilder);
            whereClauseBuilder.append(this.name).append(" IS NULL");
        }
    }
    
    /**
     * Appends the String representation of the value associated on the 
     * {@link ActiveRecord} specified in the first method param and the field
     * described by this {@link ColumnDefinition} instance a SQL 'WHERE' clause 
     * that is appended to the {@link StringBuilder} provided in the method 
     * call.
     * @param instance
     * @param whereClauseBuilder
     * @param includeOperator - whether an 'IS NULL' clause is appended when
     * the value is null.
     * @throws IllegalAccessException
     */
    void appendNonStringWhereClause(ActiveRecord instance, StringBuilder whereClauseBuilder, boolean includeOperator) 
        throws IllegalAccessException {
        
        Object value = DatabaseUtils.getObject(instance, 
                    fieldName);

        String valueAsStr = null;

        if (value != null) {
            valueAsStr = value.toString();
        }
        
        appendNonStringWhereClause(whereClauseBuilder, includeOperator, valueAsStr);
     
    }
    
    /**
     * If a String value is passed via the third parameter to the method, and therefore
     * considered non-null, the method will use the String as the value param in 
     * a WHERE clause for the column.  If the third parameter is null, and 
     * the 'appendIsNull' parameter is true, a IS NULL expression will be appended
     * to the WHERE clause for this column.
     * 
     * E.g. '_id = 2 AND birthdate IS NULL'
     *  
     * @param whereClauseBuilder
     * @param appendIsNull
     * @param value
     */
    private void appendNonStringWhereClause(
                StringBuilder whereClauseBuilder,
                boolean appendIsNull, String value) {
        
        if (value != null) {
            appendAndStatementIfHasContent(whereClauseBuilder);
            // The value is appended unquoted, so it must already be a numeric literal or quoted
            // text.
            whereClauseBuilder.append(this.name).append(" = ").append(value);
        }
        else if (appendIsNull) {
            appendAndStatementIfHasContent(whereClauseBuilder);
            whereClauseBuilder.append(this.name).append(" IS NULL");
        }
    }
    
    /**
     * Append the fragment of SQL forming the WHERE clause for this column
     * definition.  SQL fragments are appended to the {@link StringBuilder} 
     * provided in the method's parameter.
     * @param instance
     * @param whereClauseBuilder
     * @param includeOperator - whether an 'IS NULL' clause is appended when
     * the value is null.
     */
    void appendBooleanWhereClause(ActiveRecord instance, StringBuilder whereClauseBuilder, boolean includeOperator) 
        throws IllegalAccessException {
        
        Boolean boolVal = (Boolean)DatabaseUtils.getObject(instance, 
                    fieldName);
        
        String valueAsStr = null;
        if (boolVal != null) {
            // This compares references, so it only yields "1" for the cached Boolean.TRUE
            // instance; a separately constructed true Boolean gives "0".
            valueAsStr = boolVal == Boolean.TRUE ? "1" : "0";
        }
        
        appendNonStringWhereClause(whereClauseBuilder, includeOperator, valueAsStr);

    }
    
    /**
     * Appends the sql logical operator 'AND' to the provided
     * {@link StringBuilder} if the content length for the builder 
     * is > 0 (i.e. there are existing SQL fragments)
     * @param builder
     */
    void appendAndStatementIfHasContent(StringBuilder builder) {
        // Depends on the builder holding only WHERE fragments; any other prefix would also trigger
        // an AND.
        if (builder.length() > 0)
            builder.append(" AND ");
    }

}
