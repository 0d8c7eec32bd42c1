package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Swipeable gallery. The gallery JSON is an array of images, or an object with an "images" array
 * and an optional start "index"; an image is a path or an object with "src". Relative paths are
 * taken from the page's folder (the image prefix extra).
 */
public class SlideShowActivity extends AppStudioFragmentActivity {

    private static final String TAG = "SlideShowActivity";

    public static final String EXTRA_KEY_IMAGE_PREFIX = "slide_show_activity_image_prefix";
    public static final String EXTRA_KEY_GALLERY_JSON = "slide_show_activity_gallery_json";

    private final List<String> mImages = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_show);
        String prefix = getIntent().getStringExtra(EXTRA_KEY_IMAGE_PREFIX);
        int start = 0;
        try {
            Object json = new JSONTokener(getIntent().getStringExtra(EXTRA_KEY_GALLERY_JSON)).nextValue();
            JSONArray images = json instanceof JSONArray ? (JSONArray) json : ((JSONObject) json).getJSONArray("images");
            if (json instanceof JSONObject) {
                start = ((JSONObject) json).optInt("index", 0);
            }
            for (int i = 0; i < images.length(); i++) {
                Object item = images.get(i);
                String src = item instanceof JSONObject ? ((JSONObject) item).getString("src") : item.toString();
                boolean absolute = src.startsWith("http") || src.startsWith("/") || prefix == null;
                mImages.add(absolute ? src : prefix + src);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read the gallery", e);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.slide_show_pager);
        pager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return mImages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                String src = mImages.get(position);
                ImageLoader.getInstance().displayImage(src.startsWith("http") ? src : "file://" + src, image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(start);
    }
}
