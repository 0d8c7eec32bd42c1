/*
 * Exercises the settings screen against the sample publication: the version row, the store's
 * sort-order toggle, the tablet font size, restoring purchases, and the help and privacy rows.
 * Most tests build the settings activity, click a row found by id or by its child position within
 * a section, then check a toast, a stored preference, the database or the next started intent. The
 * sort-order test keeps a store activity paused while settings change and resumes it to see the
 * new order. CommerceTestHost is reset after every test.
 */
package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Font;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.appstudio.view.FontSettingView;
import com.bririlin.stubs.AppTestRule;
import com.bririlin.stubs.CommerceTestHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen: version, sort order of the store, tablet font size, restore purchases,
 * help and privacy.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStudioSettingsActivityTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @After
    public void tearDown() {
        // Several tests use the commerce test host, so its state is cleared after each test.
        CommerceTestHost.reset();
    }

    @Test
    public void settingsShowTheVersion() throws Exception {
        AppStudioSettingsActivity settings = Robolectric.buildActivity(AppStudioSettingsActivity.class).setup().get();
        String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        // A non-empty version keeps the equality checks that follow from passing trivially.
        assertFalse(TextUtils.isEmpty(version));
        TextView versionText = (TextView) settings.findViewById(R.id.settings_about_version_sub_header);
        assertEquals(version, versionText.getText().toString());
        ((View) versionText.getParent()).performClick();
        assertEquals(version, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changingTheSortOrderReordersTheStore() throws Exception {
        AppTestRule.loadSamplePublication();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        // Only this issue gets a downloaded date, so ordering by downloaded date should bring
        // Spring first, while published-date order leads with Autumn.
        Issue spring = CommerceTestHost.issue("riva-issue-1");
        spring.setDownloadedDate(new Date());
        spring.save(db);
        ActivityController<StoreActivity> storeController = Robolectric.buildActivity(StoreActivity.class).setup();
        final StoreActivity store = storeController.get();
        AppTestRule.waitFor(() -> "Riva Jewellery - Autumn".equals(firstTitle(store)));
        // The store stays paused while settings change the order; resuming it must re-sort, which
        // the final wait checks.
        storeController.pause();

        AppStudioSettingsActivity settings = Robolectric.buildActivity(AppStudioSettingsActivity.class).setup().get();
        TextSwitcher sortOrder = (TextSwitcher) settings.findViewById(R.id.settings_app_settings_sorting_order_spinner);
        assertEquals("Published date", ((TextView) sortOrder.getCurrentView()).getText().toString());
        ((View) sortOrder.getParent()).performClick();
        assertEquals("Downloaded date", ((TextView) sortOrder.getCurrentView()).getText().toString());
        assertEquals(Issue.getDownloadedDateField(), SharedPreferencesHelper.getUsersSettingsPreferences(settings)
                .getString(AppStudioSettingsActivity.SORTING_ORDER, null));

        settings.finish();
        storeController.resume();
        AppTestRule.waitFor(() -> "Riva Jewellery - Spring".equals(firstTitle(store)));
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletFontSizeIsStoredAndChosenForTheIssue() throws Exception {
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        // Stores sizes 12 and 16 for the issue; a single tap on increase is expected to move the
        // preferred size to 16 and the issue's chosen size to match.
        for (int size : new int[]{12, 16}) {
            Font font = new Font();
            font.issueIdentifier = "riva-issue-1";
            font.size = size;
            font.save(db);
        }
        AppStudioSettingsActivity settings = Robolectric.buildActivity(AppStudioSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.font_setting).getVisibility());

        settings.findViewById(R.id.font_increase).performClick();

        assertEquals(16, FontSettingView.getPreferredFontSize());
        assertEquals(16, Font.appropriateSizeForIssue(Font.fontSizeForIssue(db, "riva-issue-1"), "riva-issue-1"));
    }

    @Test
    public void restorePurchasesReportsThatNothingWasRestored() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        AppTestRule.loadSamplePublication();
        // Listens before the click so the completion event cannot arrive unobserved.
        CommerceTestHost.listen("ACTION_RESTORE_TRANSACTIONS_COMPLETE");
        AppStudioSettingsActivity settings = Robolectric.buildActivity(AppStudioSettingsActivity.class).setup().get();

        ViewGroup purchases = (ViewGroup) settings.findViewById(R.id.user_settings_section);
        assertEquals(View.VISIBLE, purchases.getVisibility());
        // The second child of the purchases section is the restore row.
        purchases.getChildAt(1).performClick();

        assertEquals(settings.getString(R.string.settings_purchases_restored_text), ShadowToast.getTextOfLatestToast());
        CommerceTestHost.waitForEvent("ACTION_RESTORE_TRANSACTIONS_COMPLETE");
        // The restore reports success, yet the paid issue stays purchasable: nothing was restored.
        assertTrue(CommerceTestHost.find("ACTION_RESTORE_TRANSACTIONS_COMPLETE").getBooleanProperty("KEY_RESTORE_TRANSACTIONS_RESULT"));
        assertEquals(Issue.STATE_PURCHASABLE, CommerceTestHost.issue("riva-issue-3").getIssueState());
    }

    @Test
    public void helpOpensTheHelpLink() {
        AppStudioSettingsActivity settings = Robolectric.buildActivity(AppStudioSettingsActivity.class).setup().get();

        ((ViewGroup) settings.findViewById(R.id.about_settings_section)).getChildAt(2).performClick();

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(settings.getString(R.string.help_link)), intent.getData());
    }

    @Test
    public void privacyOpensTheConsentScreen() {
        AppStudioSettingsActivity settings = Robolectric.buildActivity(AppStudioSettingsActivity.class).setup().get();
        View privacy = settings.findViewById(R.id.settings_privacy);
        assertEquals(View.VISIBLE, privacy.getVisibility());

        privacy.performClick();

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(UserConsentActivity.class.getName(), intent.getComponent().getClassName());
        // The flag in the intent marks the consent screen as opened from settings, and the consent
        // activity must build from that same intent.
        assertTrue(intent.getBooleanExtra("EXTRA_KEY_SETTINGS_ACTIVITY", false));
        assertNotNull(Robolectric.buildActivity(UserConsentActivity.class, intent).setup().get());
    }

    private static String firstTitle(StoreActivity store) {
        // Returns null until the adapter exists and holds items, so waitFor can poll without a
        // NullPointerException.
        return store.mFeaturedAdapter == null || store.mFeaturedAdapter.copyOfObjects().isEmpty() ? null
                : store.mFeaturedAdapter.copyOfObjects().get(0).getTitle();
    }
}
