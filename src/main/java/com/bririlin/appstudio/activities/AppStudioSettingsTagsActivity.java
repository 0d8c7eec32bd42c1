package com.bririlin.appstudio.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.smartphone.view.PhoneUserItemEditTagView;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings page of the user's tags: create one in the header row, check tags in the list to
 * rename or delete them. Deleting a tag takes it off every bookmark and note.
 */
public class AppStudioSettingsTagsActivity extends AppStudioActivity {
    private static final String TAG = "AppStudioSettingsTagsActivity";

    private PhoneUserItemEditTagView mTagView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_tags_page);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.tags));
        }
        mTagView = (PhoneUserItemEditTagView) findViewById(R.id.tag_edit_view);
        reloadTags();
    }

    @Override
    protected void trackGACurPage() {
        AppStudioCore.getInstance().getGATracker().trackTagsPage(!UserTag.getAllUserDefinedTags().isEmpty());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_tags_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_tag_rename) {
            showRenameDialog();
        } else if (id == R.id.menu_tag_delete) {
            deleteCheckedTags();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void reloadTags() {
        mTagView.initializeView(new ArrayList<UserTag>());
    }

    private void deleteCheckedTags() {
        List<UserTag> tags = mTagView.getCheckedTags();
        if (tags.isEmpty()) {
            Toast.makeText(this, R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
            return;
        }
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        for (UserTag tag : tags) {
            tag.deleteUserTag(db);
        }
        reloadTags();
    }

    /**
     * Renames the first checked tag.
     */
    private void showRenameDialog() {
        List<UserTag> tags = mTagView.getCheckedTags();
        if (tags.isEmpty()) {
            Toast.makeText(this, R.string.no_checked_item_warning, Toast.LENGTH_SHORT).show();
            return;
        }
        final UserTag tag = tags.get(0);
        final EditText nameText = new EditText(this);
        nameText.setText(tag.name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.rename_tag)
                .setView(nameText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        renameTag(tag, nameText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Refused with the same messages as creating a tag: an empty name or one already taken.
     */
    private void renameTag(UserTag tag, String name) {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (name.trim().length() == 0) {
            Toast.makeText(this, R.string.tag_empty_toast, Toast.LENGTH_SHORT).show();
        } else if (UserTag.isTagExists(db, name)) {
            Toast.makeText(this, R.string.tag_exist_toast, Toast.LENGTH_SHORT).show();
        } else {
            tag.name = name;
            try {
                tag.save(db);
            } catch (DatabaseException e) {
                Log.e(TAG, "fail to rename tag " + e);
            }
            reloadTags();
        }
    }
}
