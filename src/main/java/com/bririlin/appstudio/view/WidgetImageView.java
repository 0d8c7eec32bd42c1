/*
 * An ImageView that carries an absolute frame (x, y, width, height, defaulting to 100 by 75 at the
 * origin) and reports it as AbsoluteLayout parameters. It is built either from explicit values and
 * an image path, or from a JSON widget config. The config may hide the view, must supply a frame,
 * and can name an image resolved under basePath. Subclasses can pass setImage as false to skip the
 * single image, or override getImageSource to read another key.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetImageView extends ImageView {
    private static final String TAG = "WidgetImageView";

    int configuredWidth = 100;
    int configuredHeight = 75;
    int configuredX = 0;
    int configuredY = 0;

    public WidgetImageView(Context context, String imagePath, int x, int y, int width, int height) {
        super(context);

        configuredX = x;
        configuredY = y;
        configuredWidth = width;
        configuredHeight = height;

        setImageFromSource(imagePath);
    }

    public WidgetImageView(Context context, JSONObject config, String basePath, boolean setImage) {
        super(context);
        try {
            if (config.has("visible")) {
                boolean visible = config.getBoolean("visible");
                if (!visible) {
                    // Only an explicit false hides the view, and INVISIBLE keeps the frame's space
                    // in the layout.
                    setVisibility(View.INVISIBLE);
                }
            }

            JSONObject frame = config.getJSONObject("frame");
            parseFrame(frame);

            if (setImage) {
                JSONObject parameters = config.getJSONObject("parameters");
                // Example: img "my%20pic.png" resolves to basePath/my pic.png.
                String decodedPosterSource = URLDecoder.decode(getImageSource(parameters), "UTF-8");
                String posterSourcePath = basePath + File.separator + decodedPosterSource;

                setImageFromSource(posterSourcePath);
            }

        } catch (Exception e) {
            // Any missing key or bad value, including a missing frame, reaches the caller as this
            // unchecked exception.
            throw new RuntimeException("Failed to parse Video configuration.", e);
        }

    }

    public WidgetImageView(Context context, JSONObject config, String basePath) {
        this(context, config, basePath, true);
    }

    public String getImageSource(JSONObject parameters) throws JSONException {
        return parameters.getString("img");
    }

    public void setImageFromSource(String posterSource) {
        if (posterSource != null) {
            // A file that cannot be decoded yields a null bitmap, which clears the shown image. A
            // null path leaves the current image in place.
            Bitmap posterBitmap = BitmapFactory.decodeFile(posterSource);
            setImageBitmap(posterBitmap);
        }
    }

    // Frame Related Methods

    private void parseFrame(JSONObject frameObject) throws JSONException {
        if (frameObject != null) {
            configuredWidth = frameObject.getInt("width");
            configuredHeight = frameObject.getInt("height");
            configuredX = frameObject.getInt("x");
            configuredY = frameObject.getInt("y");
        }
    }

    public int getConfiguredWidth() {
        return configuredWidth;
    }

    public int getConfiguredHeight() {
        return configuredHeight;
    }

    public int getConfiguredX() {
        return configuredX;
    }

    public int getConfiguredY() {
        return configuredY;
    }

    @Override
    public AbsoluteLayout.LayoutParams getLayoutParams() {
        // A new params object is built on every call from the configured frame, so layout sees
        // these values rather than any params assigned to the view.
        return new AbsoluteLayout.LayoutParams(getConfiguredWidth(), getConfiguredHeight(), getConfiguredX(), getConfiguredY());
    }
}
