package com.selvevio.android.db;

/**
 * How far the installed SQLite handles foreign keys: not at all, declarations only (not
 * enforced), or fully enforced.
 */
public enum ForeignKeySupport {
    NOT_SUPPORTED,
    DECLARATIONS,
    FULL
}
