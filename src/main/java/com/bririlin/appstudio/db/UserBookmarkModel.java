/*
 * Groups bookmarks into UserBookmarkModel entries, one per run of consecutive bookmarks that share
 * an issue identifier. Each bookmark and its issue are first refreshed from the app's readable
 * database so the identifiers can be compared, and a failed refresh is only logged. A model takes
 * its issue and page identifier from the first bookmark of its run and collects the whole run in
 * its list.
 */
package com.bririlin.appstudio.db;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;

import java.util.ArrayList;
import java.util.List;

public class UserBookmarkModel extends UserItemModel
{
    private List<UserBookmark> userBookmarkList=new ArrayList<UserBookmark>();


    public UserBookmarkModel()
    {

    }
    public static List<UserBookmarkModel> getUserBookmarkModels(List<UserBookmark> bookmarks)
    {
        List<UserBookmarkModel> bookmarkModels =new ArrayList<UserBookmarkModel>();
        // Holds the previous bookmark, and only neighbours are compared, so bookmarks on issues A,
        // A, B, A give three models: [A, A], [B] and [A].
        UserBookmark pre=null;
        for(UserBookmark bookmark:bookmarks)
        {
            try
            {
                SQLiteDatabase db= AppStudioCore.getInstance().getReadableDatabase();
                bookmark.refreshIfLazy(db);
                bookmark.issue.refreshIfLazy(db);
            }
            catch(DatabaseException|NoSuchFieldException ex)
            {
                Log.e("UserBookmarkModel"," fail to refresh bookmark "+ex);
            }
            if(pre!=null &&
                    bookmark.issue.getIdentifier().equals(pre.issue.getIdentifier())
                    )
            {
                bookmarkModels.get(bookmarkModels.size()-1).userBookmarkList.add(bookmark);
            }
            else
            {
                UserBookmarkModel model=new UserBookmarkModel();
                model.issue=bookmark.issue;
                model.pageIdentifier=bookmark.pageIdentifier;
                model.userBookmarkList.add(bookmark);
                bookmarkModels.add(model);
            }
            pre=bookmark;
        }
        return bookmarkModels;
    }
    public List<UserBookmark> getUserBookmarkList()
    {
        return userBookmarkList;
    }



}
