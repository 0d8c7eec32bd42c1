/*
 * Settings screen that picks a phone or tablet layout, then shows or hides its sections according
 * to build constants and the user-consent check, and displays the installed version name. It sets
 * up the sort-order choice: a text switcher on phones and a spinner on tablets. Either one writes
 * the chosen issue field to the user settings preferences and sends "CONFIGS_READY". A font-size
 * control appears only on tablets that have more than one stored size. A restore-transactions
 * listener is registered in onResume and removed in onStop, so results reach the tracker only
 * while the screen is in the foreground.
 */
package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Font;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.QASUtility;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.appstudio.view.FontSettingView;
import com.bririlin.appstudio.view.SelveVioTextSwitcherView;
import com.bririlin.selvevio.common.event.Event;
import com.bririlin.selvevio.common.event.EventCentre;
import com.bririlin.selvevio.common.event.EventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AppStudioSettingsActivity extends AppStudioActivity {

    /**
     * Preference key for the chosen issue sort field. When nothing is stored yet,
     * DEFAULT_SORTING_ORDER (the published-date field) is read instead.
     */
    public static final String SORTING_ORDER = "sorting_order";
    public static final String DEFAULT_SORTING_ORDER = Issue.getPublishedDateField();

    /**
     * Assigned only on phones in prepareSortOrder, so it stays null on tablets; handleSortOrder
     * checks for that.
     */
    SelveVioTextSwitcherView mTextSwitcher;
    /**
     * Maps each displayed label to its Issue field name. Insertion order is kept, so the index
     * found by iterating values() matches the position of the same label in the keySet() lists
     * given to the switcher or spinner.
     */
    public LinkedHashMap<String, String> mSpinnerOptions = new LinkedHashMap<String, String>();

    private EventListener restoreTransactionListener = new EventListener() {

        @Override
        public void handleEvent(Event event) {
            // The result is read and reported only when tracking is enabled; otherwise the event
            // is ignored.
            if (AppStudioGATracker.isGAEnabled()) {
                boolean res = event.getBooleanProperty("KEY_RESTORE_TRANSACTIONS_RESULT");
                AppStudioCore.getInstance().getGATracker().trackRestoreTransactionsEvent(res);
            }

        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before doInitialise, because every findViewById there depends on
        // it.
        setContentView(getContentView());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.settings);
        }

        doInitialise();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.unregisterEventListener(restoreTransactionListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.registerEventListener(restoreTransactionListener, "ACTION_RESTORE_TRANSACTIONS_COMPLETE");
    }

    @Override
    protected void trackGACurPage() {
        AppStudioCore.getInstance().getGATracker().trackSettingsPage();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only home is handled, and it closes the screen. The method returns true for every item,
        // so other items are also reported as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

    /**
     * Runs once from onCreate after the layout is set. prepareSortOrder and configFontSettings run
     * last, after the sections are shown or hidden.
     */
    public void doInitialise() {
        if (Constants.SINGLE_ISSUE_APP) {
            findViewById(R.id.app_settings_section).setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.about_settings_section).getLayoutParams();
            // setMargins takes raw pixels, not density-independent units.
            params.setMargins(15, 30, 15, 30); //substitute parameters for left, top, right, bottom
            findViewById(R.id.about_settings_section).setLayoutParams(params);

        }
        if (!Constants.ENABLE_IN_APP_PURCHASE) {
            findViewById(R.id.user_settings_section).setVisibility(View.GONE);
        } else {
            findViewById(R.id.user_settings_section).setVisibility(View.VISIBLE);
        }

        if (AppStudioCore.getInstance().showUserConsentView()) {
            this.findViewById(R.id.settings_privacy).setVisibility(View.VISIBLE);
            this.findViewById(R.id.settings_privacy_divider).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.settings_privacy).setVisibility(View.GONE);
            this.findViewById(R.id.settings_privacy_divider).setVisibility(View.GONE);
        }


        // Stays as the "not available" text if the package lookup throws or returns null.
        String version = getString(R.string.na_text);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (info != null) {
                version = info.versionName;
            }
        } catch (Exception e) {
            // Ignore
        }
        ((TextView) findViewById(R.id.settings_about_version_sub_header)).setText(version);

        prepareSortOrder();
        configFontSettings();
    }


    public void configFontSettings() {

        View line = findViewById(R.id.font_setting);

        // Font sizes are read from the app database on the main thread each time this runs.
        List<Integer> sizeList = Font.getSizeList(AppStudioCore.getInstance().getReadableDatabase());

        // With zero or one size there is nothing to choose, so the row is hidden.
        boolean visible = sizeList.size() > 1;

        // Phones never show the row, whatever the number of sizes.
        if (visible && !AppStudioCore.getInstance().isSmartPhone()) { //tablet only

            line.setVisibility(View.VISIBLE);
            FontSettingView view = (FontSettingView) findViewById(R.id.font_setting_view);
            view.setSizeList(sizeList);
        } else {
            line.setVisibility(View.GONE);
        }

    }

    /**
     * Works out which option matches the stored field, then wires the platform-specific control so
     * that a new choice is saved.
     */
    private void prepareSortOrder() {
        SharedPreferences prefs = SharedPreferencesHelper.getUsersSettingsPreferences(this);
        String value = prefs.getString(SORTING_ORDER, DEFAULT_SORTING_ORDER);

        mSpinnerOptions.put(getString(R.string.settings_app_settings_sorting_order_published_date_text), Issue.getPublishedDateField());
        mSpinnerOptions.put(getString(R.string.settings_app_settings_sorting_order_downloaded_date_text), Issue.getDownloadedDateField());

        // Example: if the stored value is the downloaded-date field, the loop breaks at index 1,
        // so pos is 1. If no value matches, the loop finishes with pos equal to 2, and 2 % 2 gives
        // 0, the first option.
        int pos = 0;
        for (String option : mSpinnerOptions.values()) {
            if (option.contentEquals(value)) {
                break;
            }
            pos++;
        }

        //Fall back to the first option if the stored value matches none
        pos = pos % mSpinnerOptions.size();

        boolean smartPhone = AppStudioCore.getInstance().isSmartPhone();

        if (smartPhone) {
            mTextSwitcher = (SelveVioTextSwitcherView) findViewById(R.id.settings_app_settings_sorting_order_spinner);
            mTextSwitcher.setTextView(R.layout.settings_text_switcher_text_view);
            mTextSwitcher.setOptions(new ArrayList<String>(mSpinnerOptions.keySet()));
            SelveVioTextSwitcherView.ClickListener listener = new SelveVioTextSwitcherView.ClickListener() {

                @Override
                public void onClickListener(int index, String item) {

                    // The callback passes the label, which is mapped back to its field name before
                    // saving.
                    String selIndex = mSpinnerOptions.get(item);
                    updateSortOrderPrefs(selIndex);
                }
            };
            mTextSwitcher.setOnClickListener(listener);
            // Set after the listener is attached; whether this call fires the listener depends on
            // SelveVioTextSwitcherView.
            mTextSwitcher.setSelection(pos);
        } else {
            final Spinner sortOrderSpinner = (Spinner) findViewById(R.id.settings_app_settings_sorting_order_spinner);
            final List<String> list = new ArrayList<String>(mSpinnerOptions.keySet());
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_spinner_item,
                    list
            );

            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortOrderSpinner.setAdapter(dataAdapter);
            sortOrderSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(
                                AdapterView<?> adapterView,
                                View view,
                                int position,
                                long id) {

                            // The adapter holds labels, so getSelectedItem returns a label string,
                            // which is then looked up in the map.
                            String item = mSpinnerOptions.get(sortOrderSpinner.getSelectedItem());
                            updateSortOrderPrefs(item);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // Do nothing
                        }

                    });

            // A Spinner calls onItemSelected for its first selection as well, so opening the
            // screen can rewrite the same stored value and send "CONFIGS_READY".
            sortOrderSpinner.setSelection(pos);
        }
    }

    /**
     * commit writes synchronously, so the new value is already stored when "CONFIGS_READY" is sent
     * and listeners reading the preferences see it.
     */
    private void updateSortOrderPrefs(String sortingOrder) {
        //Reload when the sorting order changes
        SharedPreferences prefs = SharedPreferencesHelper.getUsersSettingsPreferences(getApplicationContext());
        prefs.edit().putString(AppStudioSettingsActivity.SORTING_ORDER, sortingOrder).commit();
        AppStudioCore.getEventCentre().send("CONFIGS_READY", null);
    }


    public void handleVersion(final View view) {
        // Repeats the version text already shown on screen, including the "not available"
        // fallback.
        Toast.makeText(this, ((TextView) findViewById(R.id.settings_about_version_sub_header)).getText(), Toast.LENGTH_SHORT).show();
    }

    public void handleHelp(final View view) {
        QASUtility.showLink(this, getString(R.string.help_link));
        if (isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackHelpPage();
        }
    }

    public void handleRestorePurchases(final View view) {
        // The toast appears right after the request is made, before the listener receives
        // ACTION_RESTORE_TRANSACTIONS_COMPLETE, so it does not reflect the result.
        AppStudioCore.getInstance().getBillingManager().restoreTransactions();
        Toast.makeText(this, getString(R.string.settings_purchases_restored_text), Toast.LENGTH_SHORT).show();
    }

    public void handleSortOrder(final View view) {
        // Only phones have a text switcher. On tablets the spinner handles its own taps, so this
        // does nothing there.
        if (mTextSwitcher != null) {
            mTextSwitcher.click();
        }
    }

    public void handleTags(final View view) {
        Intent intent = new Intent(this, AppStudioSettingsTagsActivity.class);
        this.startActivity(intent);
    }

    public void handlePrivacySettings(final View view) {
        Intent intent = new Intent(this, UserConsentActivity.class);
        // Tells UserConsentActivity that it was opened from this settings screen.
        intent.putExtra("EXTRA_KEY_SETTINGS_ACTIVITY", true);
        this.startActivity(intent);
    }

    /**
     * Both layouts are expected to contain the same view ids, because doInitialise and
     * prepareSortOrder look them up without null checks.
     */
    protected int getContentView() {
        return AppStudioCore.getInstance().isSmartPhone() ? R.layout.settings : R.layout.settings_tablet;
    }

}
