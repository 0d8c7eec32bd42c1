/*
 * Abstract base for the full-text search store over issue pages. A factory builds whichever
 * concrete subclass Constants names, through reflection. Loading the class also loads a native
 * library whose methods supply pointers to rank functions.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bririlin.appstudio.util.Constants;

import java.lang.reflect.Constructor;

public abstract class SearchDatabaseHelper {

    static {
        // Runs once when the class is initialized, so this class and every subclass fail to load
        // if the library cannot be loaded.
        System.loadLibrary("appstudio-jni");
    }
    
    private static final String TAG = SearchDatabaseHelper.class.getSimpleName();
    
    public static final String KEY_ID = "KEY_ID";
    public static final String KEY_DATA = "KEY_DATA";
    public static final String ISSUE_ID ="ISSUE_ID";
    public static final String ORIENTATION = "ORIENTATION";

    public native long getAppStudioRankFunctionPointer();
    public native int getBPRankFunctionPointer();
    
    /**
     * The configured class must declare a constructor taking a Context. Any failure, such as a
     * missing class or constructor or a throwing constructor, is logged and yields null, so
     * callers must check the result.
     */
    public static SearchDatabaseHelper createSearchDatabaseHelper(Context context) {
        SearchDatabaseHelper helper = null;
        
        try {
            Class<?> c = Constants.getSearchDatabaseHelperClass();
            Constructor<?> constructor = c.getDeclaredConstructor(Context.class);
            helper = (SearchDatabaseHelper)constructor.newInstance(context);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to create search db helper.", t);
        }
        return helper;
    }
    
    abstract public long insertRecord(Context context, SQLiteDatabase searchDb, Issue issue, Page page);
    
    abstract public long deleteRecordsById(String sourceId);
    
    abstract public Cursor getRecord(String id, String[] columns);
    
    abstract public Cursor getRecordMatches(String searchString, String table, String[] columns, String rankFunction);
    
    abstract public Cursor getRecordMatches(String searchString, String table, String[] columns);

    abstract public Cursor getRecordMatchesCurrentIssue(String searchString, String table, String rankFunction);
    
    abstract public Cursor getRecordMatchesPastIssues(String searchString, String table, String rankFunction);
    
}
