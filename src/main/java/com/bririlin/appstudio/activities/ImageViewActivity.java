package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.bririlin.appstudio.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Full-screen image from a file path or an http(s) URL; pinch to zoom, up to five times.
 */
public class ImageViewActivity extends AppStudioFragmentActivity {

    public static final String EXTRA_KEY_IMAGE_PATH = "com.bririlin.appstudio.activities.ImageViewActivity.IMAGE_PATH_KEY";

    private float mScale = 1f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view);
        final ImageView image = (ImageView) findViewById(R.id.zoom_image);
        String path = getIntent().getStringExtra(EXTRA_KEY_IMAGE_PATH);
        if (path != null) {
            ImageLoader.getInstance().displayImage(path.startsWith("http") ? path : "file://" + path, image);
        }
        final ScaleGestureDetector detector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                mScale = Math.max(1f, Math.min(mScale * d.getScaleFactor(), 5f));
                image.setScaleX(mScale);
                image.setScaleY(mScale);
                return true;
            }
        });
        image.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }
}
