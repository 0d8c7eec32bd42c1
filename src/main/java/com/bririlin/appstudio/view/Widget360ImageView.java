/*
 * Shows a 360-degree turntable by picking one image from a configured sequence according to a
 * viewing angle between 0 and 360. The constructor only resolves file paths. Bitmaps are decoded
 * in notifyWillAppear and dropped in notifyWillDisappear, so redraw shows nothing before the first
 * appearance. Horizontal drags set currentAngle_ relative to the angle at touch-down.
 * Auto-rotation advances the angle through a chain of delayed jobs, each posting the next, until a
 * set number of full turns. Both paths run the angle through wrapAngle, and currentImagePosition
 * then maps it to an image index.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Widget360ImageView extends WidgetImageView implements View.OnTouchListener, InteractiveView {
    /**
     * Delay in milliseconds between auto-rotation steps. With the 5-degree step below, one full
     * turn takes 72 steps, about 1.44 seconds plus scheduling time.
     */
    private static final int kRotateSpeed = 20;
    private static final int kAutoRotateAmount = 5;
    float beganTouchXPos_;
    float beganTouchYPos_;
    /**
     * Drag offsets are added to this start angle rather than accumulated move by move, so each
     * move recomputes from the touch-down point.
     */
    float beganTouchAngle_;
    /**
     * Only the most recently posted job is kept here. Each job posts the next one as it runs, so
     * cancelling this one ends the whole chain.
     */
    CancellableJob pendingRotateJob;
    /**
     * When set, wrapAngle pins an overshoot to 359 or 0 before wrapping, so dragging stops at the
     * ends instead of cycling.
     */
    boolean preventRepeat_;
    /**
     * Number of full turns auto-rotation makes before stopping; zero or less means it never stops
     * on its own.
     */
    int spinAmount_;
    int spinCount_;
    float currentAngle_;
    boolean autoRotate_;
    private Bitmap[] bitmaps;
    private String[] paths;

    public Widget360ImageView(Context context, JSONObject config, String basePath, int spinCount, boolean autoRotate) {
        // The parent parses visibility and the frame but is told not to load a single image, since
        // the frames come from the images array.
        super(context, config, basePath, false);
        try {
            JSONArray images = config.getJSONObject("parameters").getJSONArray("images");
            initializeBitmaps(images, basePath);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse Video configuration.", e);
        }
        spinAmount_ = spinCount;
        spinCount_ = 0;
        currentAngle_ = 0;
        autoRotate_ = autoRotate;

        setOnTouchListener(this);
    }

    @Override
    public void setImageFromSource(String posterSource) {
        // Images will be selected, rather than set.
    }

    @Override
    public boolean onTouch(View touchedView, MotionEvent event) {
        // Only touch-down and drag are handled, so lifting the finger does not restart
        // auto-rotation. Returning true claims every event for this view.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchesBegan(touchedView, event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchesMoved(touchedView, event);
                break;
        }
        return true;
    }

    private void touchesBegan(View touchedView, MotionEvent event) {
        beganTouchXPos_ = event.getX();
        beganTouchYPos_ = event.getY();

        beganTouchAngle_ = currentAngle_;

        cancelRotation();
        redraw();
    }

    private void touchesMoved(View touchedView, MotionEvent event) {
        float xDistMoved = beganTouchXPos_ - event.getX(); //delta x

        // Dragging across twice the view width turns a full 360 degrees. Dragging left
        // (positive delta) increases the angle.
        float angleMoved = (360f / (getWidth() * 2)) * xDistMoved;

        this.currentAngle_ = wrapAngle(beganTouchAngle_ + angleMoved);

        redraw();
    }

    private void initializeBitmaps(JSONArray imagesArray, String basePath) throws Exception {
        paths = new String[imagesArray.length()];
        for (int i = 0; i < imagesArray.length(); i++) {
            // Each src is URL-decoded before joining, so "a%20b.png" becomes basePath/a b.png.
            String decodedPosterSource = URLDecoder.decode(imagesArray.getJSONObject(i).getString("src"), "UTF-8");
            String fullPath = basePath + File.separator + decodedPosterSource;
            paths[i] = fullPath;
        }
    }

    private void redraw() {
        int index = currentImagePosition();
        if (bitmaps != null) {
            setImageBitmap(bitmaps[index]);
        }
    }

    private void cancelRotation() {
        if (pendingRotateJob != null) {
            pendingRotateJob.setCancelled(true);
        }
    }

    @Override
    public void notifyWillAppear() {
        if (bitmaps == null) {
            // Every path is decoded again on each appearance, refilling the array that
            // notifyWillDisappear emptied. A file that fails to decode leaves a null slot.
            bitmaps = new Bitmap[paths.length];
        }

        int i = 0;
        for (String path : paths) {
            bitmaps[i] = BitmapFactory.decodeFile(path);
            if (i == 0) {
                setImageBitmap(bitmaps[0]);
            }
            i++;
        }

        // Do Autorotation
        spinCount_ = 0;
        currentAngle_ = 0;

        if (autoRotate_) {
            updateRotateAfterDelay();
        }
    }

    @Override
    public void notifyWillDisappear() {
        cancelRotation();

        // Swapping in an array of nulls drops the decoded bitmaps while keeping redraw's indexing
        // in range.
        bitmaps = new Bitmap[paths.length];
    }

    private int currentImagePosition() {
        // 360 / paths.length is integer division. Example: 12 images give 30 degrees per image, so
        // angle 95 maps to 3.17 and then index 3, and an angle of exactly 360 gives 12, which is
        // clamped to 11.
        float imagePos = this.currentAngle_ / (360 / paths.length);

        if (imagePos < 0) {
            imagePos = 0;
        }
        if (imagePos >= paths.length) {
            imagePos = paths.length - 1;
        }

        return (int) imagePos;
    }

    private float wrapAngle(float angle) {
        // Example: 370 becomes 10 and -20 becomes 340, while exactly 360 or 0 pass through
        // unchanged.
        if (angle > 360) {
            if (preventRepeat_) {
                angle = 359;
            }
            while (angle > 360) {
                angle = angle - 360;
            }
        }
        else if (angle < 0) {
            if (preventRepeat_) {
                angle = 0;
            }
            while (angle < 0) {
                angle = angle + 360;
            }
        }
        return angle;
    }

    private void updateRotateAfterDelay() {
        pendingRotateJob = new CancellableJob() {
            @Override
            public void doRun() {
                updateRotate();
            }
        };
        this.postDelayed(pendingRotateJob, kRotateSpeed);
    }

    private void updateRotate() {
        if (autoRotate_) {
            //Calculate rotation
            float lastAngle = currentAngle_;
            currentAngle_ = wrapAngle(currentAngle_ + kAutoRotateAmount);
            // A wrap shows up as the new angle being smaller. From 360, adding 5 gives 365, which
            // wraps to 5, so one full turn is counted.
            if (lastAngle > currentAngle_) {
                spinCount_++;
            }

            //Rotate image via framework
            redraw();

            if (spinAmount_ > 0 && spinCount_ >= spinAmount_) {
                // Not posting another job ends the chain, leaving the angle where the last turn
                // finished.
                return;
            }

            updateRotateAfterDelay();
        } else {
            cancelRotation();
        }
    }

    /**
     * The cancelled flag is checked at run time, so a job already queued on the view becomes a
     * no-op once cancelled rather than being removed.
     */
    private static abstract class CancellableJob implements Runnable {
        boolean cancelled = false;

        @Override
        public final void run() {
            if (!cancelled) {
                doRun();
            }
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public abstract void doRun();
    }
}
