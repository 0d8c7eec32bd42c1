/*
 * Sets up the app's SQLite database through a helper base class. It fixes the schema version and
 * the record classes, and can give each profile its own database name. On upgrade it adds tables
 * step by step for older databases. On close it releases the insert and update statements cached
 * as static fields on the record classes, then closes the database itself. The constructors only
 * forward a name, the version and a class list to the superclass.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.SelveVioDatabaseHelper;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.billing.ProductDetail;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.download.DownloadJob;

public class AppStudioDatabaseHelper extends SelveVioDatabaseHelper
{
    /**
     * Shared by all three constructors; every oldVersion threshold checked in onUpgrade, the
     * highest being 27, lies below it.
     */
    public final static int DATABASE_VERSION = 32;

    public final static String DATABASE_NAME = Constants.DATABASE_NAME;

    /**
     * Record classes handed to the superclass by the two constructors that don't take their own
     * list.
     */
    public final static Class<? extends ActiveRecord>[] dbClasses =
            new Class[] { ApplicationConfig.class, Content.class, Tag.class, ContentTags.class, Issue.class, 
            Page.class, PageContent.class, Section.class, BookMarks.class, ContentsInfo.class, DownloadJob.class, Subscription.class, MarketingTags.class, 
            UserBookmark.class, UserNote.class, UserItemTags.class, UserTag.class, ProductDetail.class, DeleteIssueJob.class, PageProperties.class, 
            GlobalConfig.class, IssueTask.class, Font.class};

    /**
     * Lets a caller pick both the database name and the record classes, while still using
     * DATABASE_VERSION.
     */
    public AppStudioDatabaseHelper(Context context, String name, Class<? extends ActiveRecord>... activeRecordClasses)
    {
        super(context, name, DATABASE_VERSION, activeRecordClasses);
    }

    /**
     * Default database: DATABASE_NAME with the full dbClasses list.
     */
    public AppStudioDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, DATABASE_VERSION, dbClasses);
    }

    /**
     * Each profile gets its own name, e.g. profile "p7" uses DATABASE_NAME + "_p7"; a null id
     * becomes "_null" through string concatenation.
     */
    public AppStudioDatabaseHelper(Context context, String profileId)
    {
        super(context, DATABASE_NAME + "_" + profileId, DATABASE_VERSION, dbClasses);
    }

    /**
     * Creates every table whose threshold is above oldVersion. The checks are independent ifs, not
     * else-ifs, so all that apply run, in ascending order. Upgrading from 10 creates
     * MarketingTags, the four user tables, ProductDetail, DeleteIssueJob, PageProperties,
     * GlobalConfig, IssueTask and Font, but not DownloadJob or Subscription. newVersion is only
     * passed on.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The base upgrade runs before any table here is created.
        super.onUpgrade(db, oldVersion, newVersion);
        if (oldVersion < 4)
        {
            // Each step builds a throwaway record instance only to call its onCreate on the open
            // db.
            new DownloadJob().onCreate(db);
        }        
        if (oldVersion < 7)
        {
            new Subscription().onCreate(db);
        }
        if (oldVersion < 11)
        {
            new MarketingTags().onCreate(db);
        }
        if (oldVersion < 12)
        {
            new UserBookmark().onCreate(db);
            new UserNote().onCreate(db);
            new UserTag().onCreate(db);
            new UserItemTags().onCreate(db);
        }
        if (oldVersion < 19)
        {
            new ProductDetail().onCreate(db);
        }
        if (oldVersion < 20)
        {
            new DeleteIssueJob().onCreate(db);    
        }
        if (oldVersion < 21)
        {
            new PageProperties().onCreate(db);    
        }
        if (oldVersion < 22)
        {
            new GlobalConfig().onCreate(db);    
        }
        // Goes through an overridable method rather than an inline test, so a subclass can change
        // when IssueTask is created; by default it is the same oldVersion < 22 test as
        // GlobalConfig.
        if (shouldCreateIssueTaskTableOnUpgrade(oldVersion, newVersion))
        {
        	new IssueTask().onCreate(db);
        }
        if (oldVersion < 27)
        {
        	new Font().onCreate(db);
        }
    }

    /**
     * Ignores newVersion; e.g. an old version of 21 gives true and 22 gives false.
     */
    public boolean shouldCreateIssueTaskTableOnUpgrade(int oldVersion, int newVersion)
    {
    	return oldVersion < 22;
    }
    
    /**
     * These statements are static fields on the record classes, so every helper instance shares
     * them. Closing any helper, including a per-profile one, clears them for all. Each one is
     * closed and then set to null, so a second close() skips it instead of closing it twice.
     */
    @Override
    public void close() {
        // The same null check, close and reset repeats for each record class below.
        if (Content.insertStatement != null)
        {
            Content.insertStatement.close();
            Content.insertStatement = null;
        }
        if (Content.updateStatement != null)
        {
            Content.updateStatement.close();
            Content.updateStatement = null;
        }
        if (Issue.insertStatement != null)
        {
            Issue.insertStatement.close();
            Issue.insertStatement = null;
        }
        if (Issue.updateStatement != null)
        {
            Issue.updateStatement.close();
            Issue.updateStatement = null;
        }
        if (Page.insertStatement != null)
        {
            Page.insertStatement.close();
            Page.insertStatement = null;
        }
        if (Page.updateStatement != null)
        {
            Page.updateStatement.close();
            Page.updateStatement = null;
        }
        if (PageContent.insertStatement != null)
        {
            PageContent.insertStatement.close();
            PageContent.insertStatement = null;
        }
        if (PageContent.updateStatement != null)
        {
            PageContent.updateStatement.close();
            PageContent.updateStatement = null;
        }
        if (Section.insertStatement != null)
        {
            Section.insertStatement.close();
            Section.insertStatement = null;
        }
        if (Section.updateStatement != null)
        {
            Section.updateStatement.close();
            Section.updateStatement = null;
        }
        if (ContentsInfo.insertStatement != null)
        {
            ContentsInfo.insertStatement.close();
            ContentsInfo.insertStatement = null;
        }
        if (ContentsInfo.updateStatement != null)
        {
            ContentsInfo.updateStatement.close();
            ContentsInfo.updateStatement = null;
        }
        if (Subscription.insertStatement != null) {
            Subscription.insertStatement.close();
            Subscription.insertStatement = null;
        }
        if (Subscription.updateStatement != null) {
            Subscription.updateStatement.close();
            Subscription.updateStatement = null;
        }         
        if (MarketHistory.insertStatement != null)
        {
            MarketHistory.insertStatement.close();
            MarketHistory.insertStatement = null;
        }
        if (MarketHistory.updateStatement != null)
        {
            MarketHistory.updateStatement.close();
            MarketHistory.updateStatement = null;
        }
        if (MarketingTags.insertStatement != null)
        {
            MarketingTags.insertStatement.close();
            MarketingTags.insertStatement = null;
        }
        if (MarketingTags.updateStatement != null)
        {
            MarketingTags.updateStatement.close();
            MarketingTags.updateStatement = null;
        }
        if (UserBookmark.insertStatement != null)
        {
            UserBookmark.insertStatement.close();
            UserBookmark.insertStatement = null;
        }
        if (UserBookmark.updateStatement != null)
        {
            UserBookmark.updateStatement.close();
            UserBookmark.updateStatement = null;
        }
        if (UserTag.insertStatement != null)
        {
            UserTag.insertStatement.close();
            UserTag.insertStatement = null;
        }
        if (UserTag.updateStatement != null)
        {
            UserTag.updateStatement.close();
            UserTag.updateStatement = null;
        }
        if (UserNote.insertStatement != null)
        {
            UserNote.insertStatement.close();
            UserNote.insertStatement = null;
        }
        if (UserNote.updateStatement != null)
        {
            UserNote.updateStatement.close();
            UserNote.updateStatement = null;
        }
        if (ProductDetail.insertStatement != null)
        {
            ProductDetail.insertStatement.close();
            ProductDetail.insertStatement = null;
        }
        if (ProductDetail.updateStatement != null)
        {
            ProductDetail.updateStatement.close();
            ProductDetail.updateStatement = null;
        }
        if (DeleteIssueJob.insertStatement != null)
        {
            DeleteIssueJob.insertStatement.close();
            DeleteIssueJob.insertStatement = null;
        }
        if (DeleteIssueJob.updateStatement != null)
        {
            DeleteIssueJob.updateStatement.close();
            DeleteIssueJob.updateStatement = null;
        }
        if (Font.insertStatement != null)
        {
        	Font.insertStatement.close();
        	Font.insertStatement = null;
        }
        if (Font.updateStatement != null)
        {
        	Font.updateStatement.close();
        	Font.updateStatement = null;
        }
        if (ApplicationConfig.insertStatement != null)
        {
            ApplicationConfig.insertStatement.close();
            ApplicationConfig.insertStatement = null;
        }
        if (ApplicationConfig.updateStatement != null)
        {
            ApplicationConfig.updateStatement.close();
            ApplicationConfig.updateStatement = null;
        }
        // These classes name their fields mInsertStatement and mUpdateStatement, but the
        // close-then-null pattern is unchanged.
        if (Tag.mInsertStatement != null) { Tag.mInsertStatement.close(); Tag.mInsertStatement = null; }
        if (Tag.mUpdateStatement != null) { Tag.mUpdateStatement.close(); Tag.mUpdateStatement = null; }
        if (ContentTags.mInsertStatement != null) { ContentTags.mInsertStatement.close(); ContentTags.mInsertStatement = null; }
        if (ContentTags.mUpdateStatement != null) { ContentTags.mUpdateStatement.close(); ContentTags.mUpdateStatement = null; }
        if (PageProperties.mInsertStatement != null) { PageProperties.mInsertStatement.close(); PageProperties.mInsertStatement = null; }
        if (PageProperties.mUpdateStatement != null) { PageProperties.mUpdateStatement.close(); PageProperties.mUpdateStatement = null; }
        if (UserItemTags.insertStatement != null) { UserItemTags.insertStatement.close(); UserItemTags.insertStatement = null; }
        if (UserItemTags.updateStatement != null) { UserItemTags.updateStatement.close(); UserItemTags.updateStatement = null; }
        
        // Runs last, so every cached statement is released before the superclass closes the
        // database.
        super.close();
    }
}
