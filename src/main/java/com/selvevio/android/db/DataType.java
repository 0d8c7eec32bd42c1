package com.selvevio.android.db;

/**
 * Column types, chosen from the Java type of the field.
 */
public enum DataType {
    STRING("TEXT"),
    INTEGER("INTEGER"),
    DOUBLE("REAL"),
    FLOAT("REAL"),
    DATE("INTEGER"),      // epoch milliseconds
    LONG("INTEGER"),
    SHORT("INTEGER"),
    BOOLEAN("INTEGER"),   // 1 or 0
    FOREIGN_KEY("INTEGER"); // the referenced row's _id

    private final String sqliteType;

    DataType(String sqliteType) {
        this.sqliteType = sqliteType;
    }

    public String sqliteType() {
        return this.sqliteType;
    }

    /**
     * @param javaClassName name of a field's type, e.g. java.lang.Integer
     * @return the data type for it
     * @throws IllegalArgumentException for a type that cannot be stored
     */
    public static DataType getTypeForJavaType(String javaClassName) {
        // Boxed and primitive names map alike, e.g. "int" and "java.lang.Integer" both give
        // INTEGER. A null name throws NullPointerException here.
        switch (javaClassName) {
            case "java.lang.String": return STRING;
            case "java.lang.Integer": case "int": return INTEGER;
            case "java.lang.Double": case "double": return DOUBLE;
            case "java.lang.Float": case "float": return FLOAT;
            case "java.util.Date": return DATE;
            case "java.lang.Long": case "long": return LONG;
            case "java.lang.Short": case "short": return SHORT;
            case "java.lang.Boolean": case "boolean": return BOOLEAN;
            default:
                break;
        }
        try {
            // Passing false for initialize means looking the class up does not run its static
            // initialisers.
            Class<?> clazz = Class.forName(javaClassName, false, DataType.class.getClassLoader());
            if (ActiveRecord.class.isAssignableFrom(clazz)) {
                return FOREIGN_KEY;
            }
        }
        catch (ClassNotFoundException e) {
            // A name no class loader knows fails here. A known class that is not an ActiveRecord
            // fails below.
            throw new IllegalArgumentException("Unknown column type: " + javaClassName, e);
        }
        throw new IllegalArgumentException("Unsupported column type: " + javaClassName);
    }
}
