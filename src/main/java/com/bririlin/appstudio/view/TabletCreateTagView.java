/*
 * Provides an inline form for creating a user tag: a text field, an add icon that saves it, and a
 * title. Saving goes through UserTag with the writable database and rejects names that already
 * exist. A new tag is passed to the registered TagCreatedListener and the field is cleared.
 * Pressing back while the keyboard is up discards the typed text.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.UserTag;
import com.bririlin.appstudio.theme.ThemeManager;

public class TabletCreateTagView extends RelativeLayout {

    /**
     * Receives each newly created tag; setTagCreatedListener has to be called before any save,
     * because saveNewTag calls the listener without a null check.
     */
    public interface TagCreatedListener {
        void notifyTagCreated(UserTag tag);
    }

    public static final String TAG = "TabletCreateTagView";

    private PreImeListeningEditText tagEditText;
    private ImageView addImageView;
    private TagCreatedListener tagCreatedListener;
    private TextView titleText;

    public TabletCreateTagView(Context context) {
        super(context);
    }

    public TabletCreateTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletCreateTagView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tagEditText = (PreImeListeningEditText) findViewById(R.id.add_tag);
        tagEditText.setTextColor(ThemeManager.getIssueBackgroundColor());

        addImageView = (ImageView) findViewById(R.id.create_tag);
        addImageView.setColorFilter(ThemeManager.getIssueBackgroundColor());

        titleText = (TextView) findViewById(R.id.create_tag_title);

        ImageView dividerImageView = (ImageView) findViewById(R.id.tag_list_divider);
        dividerImageView.setColorFilter(ThemeManager.getIssueBackgroundColor());


        // Runs before the input method sees the key; returning false leaves the back key to its
        // normal handling once the text has been cleared.
        tagEditText.setOnKeyPreImeListener(new PreImeListeningEditText.OnKeyPreImeListener() {
            @Override
            public boolean onKeyPreIme(PreImeListeningEditText editText, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    editText.setText("");
                }
                return false;
            }
        });

        setActionOnAddImageView();
    }
    public void setTitleText(String title){
        titleText.setText(title);
    }

    public void setTagCreatedListener(TagCreatedListener listener) {
        this.tagCreatedListener = listener;
    }

    public void setActionOnAddImageView() {
        addImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Whitespace-only input counts as empty and only shows a toast; the keyboard is
                // hidden after every save attempt, including one rejected as a duplicate.
                if (tagEditText.getText().toString().trim().length() == 0) {
                    Toast.makeText(getContext(), R.string.tag_empty_toast, Toast.LENGTH_SHORT).show();
                } else {
                    saveNewTag();
                    hideKeyBoard();
                }
            }
        });
    }

    public void saveNewTag(){
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        // The name is saved as typed, without trimming; the trim in the click handler only serves
        // to reject blank input.
        String tagName = tagEditText.getText().toString();
        // A duplicate name only shows a toast and leaves the text in the field for editing;
        // getOrCreateTag runs only for a new name.
        if(UserTag.isTagExists(db, tagName)){
            Toast.makeText(getContext(), R.string.tag_exist_toast, Toast.LENGTH_SHORT).show();
        } else {
            UserTag userTag = UserTag.getOrCreateTag(db, tagName);
            tagCreatedListener.notifyTagCreated(userTag);
            tagEditText.setText("");
        }
    }

    /**
     * Saves any non-empty text still in the field through the same duplicate check, so a typed
     * name is kept even if the add icon was never tapped.
     */
    public void ensureSavedTag() {
        Editable editable = tagEditText.getText();
        if ((tagEditText != null)) {
            String tagText = editable.toString();
            if (tagText.length() > 0) {
                saveNewTag();
            }
        }
    }

    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // This view's window token is used, so the keyboard opened for the tag field in the same
        // window is hidden.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }
}
