package com.selvevio.android.db;

/**
 * Checked exception for failures of the active record layer.
 */
public class DatabaseException extends Exception {

    public enum DatabaseExceptionType {
        /**
         * FOREIGN_KEY_CONSTRAINT_VIOLATION is the type DeleteForeignKeyConstraint raises.
         */
        NATIVE_FOREIGN_KEY_CONSTRAINT_VIOLATION,
        FOREIGN_KEY_CONSTRAINT_VIOLATION
    }

    /**
     * Null unless a constructor taking a type was used. Callers use it to tell a foreign key
     * refusal from other failures.
     */
    private DatabaseExceptionType exceptionType;

    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(Throwable cause) {
        super(cause);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public DatabaseException(Throwable cause, DatabaseExceptionType exceptionType) {
        super(cause);
        this.exceptionType = exceptionType;
    }

    DatabaseException(String message, DatabaseExceptionType exceptionType) {
        super(message);
        this.exceptionType = exceptionType;
    }

    /**
     * @return the kind of failure, or null when none was given
     */
    public DatabaseExceptionType getExceptionType() {
        return this.exceptionType;
    }
}
