package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.view.GridScrubberImageAdapter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Thumbnails of the reader's current page set. The chosen page goes back to the reader under
 * PageViewActivity.EXTRA_KEY_PAGE_ID.
 */
public class ScrubberViewActivity extends AppStudioFragmentActivity {

    private static final String TAG = "ScrubberViewActivity";

    public static final String EXTRA_KEY_ISSUE_ID = "com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.issue_id";
    public static final String EXTRA_KEY_PAGE_ID = "com.bririlin.appstudio.smartphone.activity.PhoneScrubberActivity.PAGE_ID";

    private List<Page> mPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scrubber_view);
        Page[] pageSet = AppStudioCore.getInstance().getCurrentPageSet();
        mPages = Arrays.asList(pageSet == null ? new Page[0] : pageSet);
        String currentPageId = getIntent().getStringExtra(EXTRA_KEY_PAGE_ID);

        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        Uri[] thumbnails = new Uri[mPages.size()];
        int selected = 0;
        for (int i = 0; i < thumbnails.length; i++) {
            Page page = mPages.get(i);
            try {
                thumbnails[i] = Uri.fromFile(new File(page.getThumbnailPath(this, db)));
            } catch (Exception e) {
                Log.w(TAG, "No thumbnail for page " + page.getIdentifier());
                thumbnails[i] = Uri.EMPTY;
            }
            if (page.getIdentifier().equals(currentPageId)) {
                selected = i;
            }
        }

        GridScrubberImageAdapter adapter = new GridScrubberImageAdapter(this, mPages, thumbnails, getOrientation());
        GridView grid = (GridView) findViewById(R.id.scrubber_grid);
        grid.setNumColumns(adapter.getColumnCount());
        grid.setAdapter(adapter);
        if (!mPages.isEmpty()) {
            adapter.notifyPageChange(mPages.get(selected));
            grid.setSelection(selected);
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra(PageViewActivity.EXTRA_KEY_PAGE_ID, mPages.get(position).getIdentifier());
                result.putExtra(PageViewActivity.EXTRA_KEY_ISSUE_IDENTIFIER, getIntent().getStringExtra(EXTRA_KEY_ISSUE_ID));
                setResult(RESULT_OK, result);
                finish();
                overridePendingTransition(0, R.anim.fade_out);
            }
        });
    }
}
