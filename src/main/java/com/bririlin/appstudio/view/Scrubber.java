/*
 * Drives a page scrubber made of a thumbnail strip (the spinner) and a seek bar, and keeps the two
 * in step. Showing and hiding either part goes through a ScrubberDelegate. That delegate is either
 * the built-in one below or one the spinner supplies at inflate time. initialize must run after
 * inflation: it reads the current page set, caches page ids and thumbnail file URIs, and hands
 * them to the spinner. It also wires listeners so that dragging the seek bar selects a thumbnail,
 * and selecting or clicking a thumbnail moves the seek bar. An enabled flag on the selection
 * listener stops these two directions from feeding back into each other.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.QASUtility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class Scrubber extends LinearLayout {

    /**
     * Loaded in onFinishInflate; the same two instances are shared by the spinner and the seek
     * bar.
     */
    private Animation fadeIn, fadeOut;
    private SeekBar mSeekBar;
    private PageViewScrubber spinner;
    private PageViewScrubber.OnItemClickListener spinnerOnClickListener = null;
    private GalleryOnItemSelectedListener spinnerListener = null;

    /**
     * Found pages are set during scrubber initialization for easy position lookup
     */
    private long[] pageIds = new long[]{};

    /**
     * Highest valid spinner index, set to the page count minus one in initialize; the seek bar
     * handler clamps its computed selection to it.
     */
    private int maxSelection = 0;
    /**
     * Fixed seek bar range; the progress units per page are derived from it by integer division by
     * the page count.
     */
    private int seekBarMax = 10000;

    public Scrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces whichever delegate was chosen in onFinishInflate, so the show and hide methods
     * below route to the new one from then on.
     */
    public void setScrubberDelegate(ScrubberDelegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * Each request in the default delegate posts to the view's message queue, so it can be called
     * from any thread. The animation and visibility change then run on the UI thread in posting
     * order.
     */
    protected ScrubberDelegate mDelegate = new ScrubberDelegate() {

        @Override
        public void requestSpinnerShown() {
            post(new Runnable() {
                @Override
                public void run() {
                    spinner.startAnimation(Scrubber.this.fadeIn);
                    spinner.setVisibility(VISIBLE);
                }
            });
        }

        @Override
        public void requestSpinnerHidden() {
            post(new Runnable() {
                @Override
                public void run() {
                    spinner.startAnimation(Scrubber.this.fadeOut);
                    spinner.setVisibility(GONE);
                }
            });
        }

        @Override
        public void requestSeekBarShown() {
            post(new Runnable() {
                @Override
                public void run() {
                    mSeekBar.startAnimation(Scrubber.this.fadeIn);
                    mSeekBar.setVisibility(VISIBLE);
                }
            });
        }

        @Override
        public void requestSeekBarHidden() {
            post(new Runnable() {
                @Override
                public void run() {
                    // Safe guard against case where both spinner and seekbar were closing, but slower animating elements
                    // were trying to become visible again.
                    if (spinner.getVisibility() == View.VISIBLE)
                        hideSpinner();

                    // The hideSpinner call just above is itself posted, so the spinner hides after
                    // this runnable has finished.
                    mSeekBar.startAnimation(Scrubber.this.fadeOut);
                    mSeekBar.setVisibility(GONE);
                }
            });
        }

    };

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        spinner = (PageViewScrubber) findViewById(R.id.scrubber_spinner);
        // When the spinner returns null the default delegate above is kept; whichever delegate is
        // active then decides through hideScrubber whether the whole scrubber is shown.
        ScrubberDelegate customDelegate = spinner.createCustomScrubberDelegate();
        if (customDelegate != null) {
            mDelegate = customDelegate;
        }

        if (mDelegate.hideScrubber()) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        // The seek bar and both animations must be assigned here before any show or hide request
        // runs, because the posted runnables dereference them.
        mSeekBar = (SeekBar) findViewById(R.id.scrubber_seek);
        fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_up);
        fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);
    }

    public void hideSpinner() {
        mDelegate.requestSpinnerHidden();
    }

    public void showSpinner() {
        mDelegate.requestSpinnerShown();
    }

    public void hideSeekBar() {
        mDelegate.requestSeekBarHidden();
    }

    public void showSeekBar() {
        mDelegate.requestSeekBarShown();
    }

    /**
     * Calling this again with a new page set replaces pageIds, maxSelection and all listeners. A
     * null or empty set returns at once and leaves earlier state and listeners as they were. Any
     * failure, including the database and URL errors rethrown below, surfaces as a
     * RuntimeException.
     */
    public void initialize() {
        try {
            SQLiteDatabase db = AppStudioCore.getInstance()
                    .getReadableDatabase();
            Context context = getContext();
            Page[] currentPageSet = AppStudioCore.getInstance().getCurrentPageSet();
            if (currentPageSet == null || currentPageSet.length == 0) {
                return;
            }
            List<Page> pages = Arrays.asList(currentPageSet);
            Uri[] thumbnailURIs = new Uri[pages.size()];
            pageIds = new long[pages.size()];
            this.maxSelection = pages.size() - 1;
            int count = 0;
            try {
                for (Page page : pages) {
                    // Lazy pages are loaded before their id and thumbnail path are read. pageIds
                    // and thumbnailURIs share the index count, which advances only after both
                    // entries are written.
                    page.refreshIfLazy(db);
                    // Cache page ids for quick lookups in the future
                    pageIds[count] = page.getId();

                    String thumbnailImagePath = page.getThumbnailPath(
                            context, db);
                    File thumbnailFile = new File(thumbnailImagePath);
                    URI uri = thumbnailFile.toURI();
                    // Each thumbnail path becomes a file-scheme URI via java.io.File, which is
                    // then parsed into an Android Uri for the spinner.
                    thumbnailURIs[count++] = Uri.parse(uri.toURL()
                            .toExternalForm());
                }
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }

            // The division is done on integers before conversion to float. With 3 pages this gives
            // 10000 / 3 = 3333.0, so progress from 9999 up lies past the last page's band.
            final float progressPerPage = seekBarMax / pages.size();
            // Only the first page's issue is used to choose the orientation handed to the spinner.
            PageOrientation orientation = QASUtility.getPageSupportedOrientation(this,
                    currentPageSet[0].getIssue());
            spinner.initializeWithPages(pages, thumbnailURIs, orientation);
            spinnerListener = new GalleryOnItemSelectedListener(progressPerPage);
            spinner.setOnItemSelectedListener(spinnerListener);
            spinner.setFocusableInTouchMode(false);
            spinner.setOnItemClickListener(new PageViewScrubber.OnItemClickListener() {
                public void onItemClick(PageViewScrubber parent, View view,
                                        int position, long id) {
                    // The selection listener is turned off so the click alone sets the seek bar;
                    // it is turned back on after the queued selection callbacks have run.
                    spinnerListener.setEnabled(false);
                    // Set the new seekbar position
                    int seekBarPos = (int) progressPerPage * position + (int) progressPerPage / 2;
                    // A click places the thumb in the middle of the page's band. With 3 pages
                    // progressPerPage is 3333, so position 1 gives 3333 * 1 + 1666 = 4999.
                    mSeekBar.setProgress(seekBarPos);
                    if (spinnerOnClickListener != null) {
                        // The outside listener set through setGalleryOnItemClickListener runs
                        // after the seek bar has moved, and is skipped when none is set.
                        spinnerOnClickListener.onItemClick(parent, view, position, id);
                    }
                    hideSpinner();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            spinnerListener.setEnabled(true);
                        }
                    });
                }
            });

            mSeekBar.setMax(seekBarMax);

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // setProgress calls from the click handler, onItemSelected and setPage also
                    // land here with fromUser false, which keeps them from looping back into the
                    // spinner.
                    if (fromUser) {
                        // HACK: Convert to seekBarMax-1 progress to give floor enough range
                        int progressValue = progress == seekBarMax ? progress - 1 : progress;
                        // Worked case with 3 pages: progress 5000 gives floor(5000 / 3333.0) = 1.
                        // Progress 10000 becomes 9999, and 9999 / 3333.0 = 3, which the clamp
                        // below maps to maxSelection 2.
                        int selection = (int) Math.floor(progressValue / progressPerPage);
                        if (selection > maxSelection) {
                            spinner.setSelection(maxSelection);
                        } else {
                            spinner.setSelection(selection);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    // disable spinner selection updates
                    spinnerListener.setEnabled(false);
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    // enable spinner selection updates
                    spinnerListener.setEnabled(true);
                }

            });

            // The first touch while the spinner is hidden only reveals it: returning true consumes
            // the event, so the thumb does not move. Once the spinner is visible, returning false
            // lets the seek bar handle touches normally.
            mSeekBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    //noinspection SimplifiableIfStatement
                    if (spinner.getVisibility() != VISIBLE) {
                        showSpinner();
                        return true;
                    }
                    return false;
                }

            });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Linear search over the ids cached by initialize. It returns -1 when the page is not in that
     * set, including before initialize has stored any ids.
     */
    public int getPageIndex(Page page) {
        long pageId = page.getId();
        for (int index = 0; index < this.pageIds.length; index++) {
            if (this.pageIds[index] == pageId) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Moves the seek bar when the spinner's selection changes, except while a seek bar drag or a
     * thumbnail click has disabled it.
     */
    class GalleryOnItemSelectedListener extends PageViewScrubber.OnItemSelectedListener {

        /**
         * One-shot flag: it stays set through disabled callbacks and is cleared only by an enabled
         * onItemSelected after that call writes the secondary progress.
         */
        public boolean setSecondary = false;
        public boolean enabled = true;
        /**
         * The value in seekbar progress units for every change in position
         */
        private float seekBarProgressPerPosition = 1f;

        public GalleryOnItemSelectedListener(float posToProgressScale) {
            this.seekBarProgressPerPosition = posToProgressScale;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        // Marks as when the page is loaded indicating that the secondary progress position can be set upon
        // the next on item callback
        public void shouldSetSecondary() {
            setSecondary = true;
        }

        @Override
        public void onItemSelected(PageViewScrubber parent, View view, int position, long duration) {
            // Example with 3 pages (scale 3333.0): position 2 gives ceil(6666.0) + 1666 = 8332,
            // the same mid-band value the click handler computes.
            if (enabled) {
                // Set the new seekbar position
                int seekBarPosition = (int) Math.ceil(position * this.seekBarProgressPerPosition) +
                        (int) (this.seekBarProgressPerPosition / 2);
                if (setSecondary) {
                    mSeekBar.setSecondaryProgress(seekBarPosition);
                    setSecondary = false;
                }

                mSeekBar.setProgress(seekBarPosition);
            }
        }

        @Override
        public void onNothingSelected(PageViewScrubber parent) {
        }
    }

    public void setGalleryOnItemClickListener(PageViewScrubber.OnItemClickListener listener) {
        this.spinnerOnClickListener = listener;
    }

    public Page getPageAtPosition(int pos) {
        // The cast assumes the spinner's items are Page objects.
        return (Page) (spinner.getItemAtPosition(pos));
    }

    /**
     * Syncs the spinner and seek bar to a page directly, without going through the listeners. The
     * thumbnail strip is told about the page even when the page is not in the cached set.
     */
    public void setPage(Page page) {
        int pageIndex = getPageIndex(page);

        // Sanity check for lookups that don't succeed due to caching a previous set of pages
        if (pageIndex != -1) {
            spinner.setSelection(pageIndex);

            // A found index means pageIds is non-empty, so this cannot divide by zero. With 4
            // pages, index 2 gives 2500 * 2 + 1250 = 6250.
            final float progressPerPage = seekBarMax / pageIds.length;
            int seekBarPos = (int) progressPerPage * pageIndex + (int) progressPerPage / 2;
            mSeekBar.setProgress(seekBarPos);
        }

        spinner.notifyPageChange(page);
    }
}
