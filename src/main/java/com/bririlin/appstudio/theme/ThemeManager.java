package com.bririlin.appstudio.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Theme manager which manage theme files
 */
public class ThemeManager
{
    private static final String TAG = ThemeManager.class.getSimpleName();

    /**
     * Lazily filled on the first getColor call and then kept for the life of the process; the
     * theme file is never re-read afterwards. The check-and-assign is not synchronized, so two
     * threads arriving first may each parse the file.
     */
    private static ColorVariableConstants colorVariableConstants;

    /**
     * Get color for color id
     * @param colorId - color id
     * @return color hex value
     */

    public static String getColor(int colorId)
    {
        String color = null;

        // Parsing happens once; every later lookup reads the cached object, so edits to the asset
        // need a process restart to show.
        if (colorVariableConstants == null)
        {
            colorVariableConstants = parseThemeJson();
        }

        // Ids map 1 primaryText, 2 primaryActionText, 3 skipButton, 4 issueBackground, 5
        // storeBackground, 6 actionBarBackground, 7 updateButton, 8 menuBackground, 9
        // secondaryMenuBackground, 10 actionBarIcon, 11 secondaryItem. These numbers are also what
        // the AppStudioTheme_colors layout attribute carries, so they must stay stable.
        switch (colorId)
        {
            case 1:
                color = colorVariableConstants.getPrimaryTextColor();
                break;

            case 2:
                color = colorVariableConstants.getPrimaryActionTextColor();
                break;

            case 3:
                color = colorVariableConstants.getSkipButtonColor();
                break;

            case 4:
                color = colorVariableConstants.getIssueBackgroundColor();
                break;

            case 5:
                color =  colorVariableConstants.getStoreBackgroundColor();
                break;

            case 6:
                color = colorVariableConstants.getActionBarBackgroundColor();
                break;

            case 7:
                color = colorVariableConstants.getUpdateButtonColor();
                break;

            case 8:
                color = colorVariableConstants.getMenuBackgroundColor();
                break;

            case 9:
                color = colorVariableConstants.getSecondaryMenuBackgroundColor();
                break;

            case 10:
                color = colorVariableConstants.getActonBarIconColor();
                break;

            case 11:
                color = colorVariableConstants.getSecondaryItemColor();
                break;
        }
        // Null for any id outside 1 to 11, and also for a known id whose key was absent from the
        // theme file.
        return color;
    }

    /**
     * Get color int
     * @param colorId - color id
     * @return color int
     */
    public static int getColorInt(int colorId)
    {
        // Zero, which is fully transparent black, doubles as "no color"; callers test for 0, so a
        // theme color of exactly #00000000 cannot be told apart from a missing one.
        int color = 0;
        String colorString = getColor(colorId);
        if (!TextUtils.isEmpty(colorString))
        {
            // Color.parseColor throws IllegalArgumentException on a malformed string such as
            // "red1" or "#12345"; nothing here catches it.
            color = Color.parseColor(colorString);
        }

        return color;
    }

    /**
     * Action bar background color from the theme file
     * @return action bar background color
     */
    public static int getActionBarBackgroundColor()
    {
        return getColorInt(6);
    }

    /**
     * Primary action color from the theme file
     * @return primary action color
     */
    public static int getPrimaryActionColor()
    {
        return getColorInt(2);
    }

    /**
     * Primary text color from the theme file
     * @return primary text color
     */
    public static int getPrimaryTextColor()
    {
        return getColorInt(1);
    }

    /**
     * Store background color from the theme file
     * @return background color
     */
    public static int getBackgroundColor()
    {
        return getColorInt(5);
    }

    /**
     * Issue background color
     * @return issue background color.
     */
    public static int getIssueBackgroundColor()
    {
        return getColorInt(4);
    }

    /**
     * Parse theme json file and extract color
     * @return {@link ColorVariableConstants} extracted from theme json file
     */
    public static ColorVariableConstants parseThemeJson()
    {
        ColorVariableConstants color = new ColorVariableConstants();
        // When the asset cannot be read this is null, and an object with every color unset is
        // returned.
        String json = loadJSONFromAsset();
        if (json == null)
        {
            return color;
        }
        try
        {
            // Keys missing from the file leave their field unset, so getColor returns null for
            // them and callers fall back to platform defaults.
            JSONObject themeObject = new JSONObject(json);
            if (themeObject.has("primaryText"))
            {
                color.setPrimaryTextColor(themeObject.getString("primaryText"));
            }
            if (themeObject.has("primaryActionText"))
            {
                color.setPrimaryActionTextColor(themeObject.getString("primaryActionText"));
            }
            if (themeObject.has("skipButton"))
            {
                color.setSkipButtonColor(themeObject.getString("skipButton"));
            }
            if (themeObject.has("issueBackground"))
            {
                color.setIssueBackgroundColor(themeObject.getString("issueBackground"));
            }
            if (themeObject.has("storeBackground"))
            {
                color.setStoreBackgroundColor(themeObject.getString("storeBackground"));
            }
            if (themeObject.has("actionBarBackground"))
            {
                color.setActionBarBackgroundColor(themeObject.getString("actionBarBackground"));
            }
            if (themeObject.has("updateButton"))
            {
                color.setUpdateButtonColor(themeObject.getString("updateButton"));
            }
            if (themeObject.has("menuBackground"))
            {
                color.setMenuBackgroundColor(themeObject.getString("menuBackground"));
            }
            if (themeObject.has("secondaryMenuBackground"))
            {
                color.setSecondaryMenuBackgroundColor(themeObject.getString("secondaryMenuBackground"));
            }

            if (themeObject.has("actionBarIcon"))
            {
                color.setActonBarIconColor(themeObject.getString("actionBarIcon"));
            }

            if (themeObject.has("secondaryItem"))
            {
                color.setSecondaryItemColor(themeObject.getString("secondaryItem"));
            }

        }
        catch (JSONException e)
        {
            // A parse error keeps whatever keys were already copied and returns that partial set,
            // which is then cached for good.
            Log.e(TAG, "fail to parse theme json " + e);
        }
        return color;
    }

    /**
     * Load json file from assets
     *
     * @return String content of json
     */
    public static String loadJSONFromAsset()
    {
        String json = null;
        try
        {
            InputStream is = AppStudioCore.getAppContext().getAssets().open("appstudio.theme");
            // available() is used as the full file size. That holds for an uncompressed asset
            // stream, and a single read() is assumed to fill the whole buffer.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            // On failure null is returned, and the parser turns that into an empty theme.
            Log.e(TAG, "fail to load theme.json file " + ex);
        }
        return json;
    }

    /**
     * change icon color of a {@link MenuItem} to the action bar background color
     */
    public static void changeMoreMenuIconColor(MenuItem menu)
    {
        // Id 6 is the action bar background color, so overflow menu icons take the bar's
        // background color, not the action color.
        String color = ThemeManager.getColor(6);
        if (!TextUtils.isEmpty(color))
        {
            // set icon color
            Drawable icon = menu.getIcon();
            if (icon != null)
            {
                // SRC_ATOP keeps the icon's alpha shape and replaces only its visible pixels with
                // the theme color. The drawable may be shared with other users of the same
                // resource, so the tint can show up elsewhere too.
                icon.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
                menu.setIcon(icon);
            }
        }
    }

    /**
     * change theme on menu icon, this method will use for actionbar icon
     */
    public static void changeMenuIconColor(MenuItem item)
    {
        // Id 2 is primaryActionText, the color used for icons shown directly on the action bar.
        String color = ThemeManager.getColor(2);
        if (!TextUtils.isEmpty(color))
        {
            // set icon color
            Drawable icon = item.getIcon();
            if (icon != null)
            {
                icon.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
                item.setIcon(icon);
            }
        }
    }

    /**
     * Clear color filter on icon set on menu item
     * @param menu - menu
     */
    public static void clearMenuItemColorFilter(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            // Only visible items are touched, so hidden items keep any filter set earlier.
            if ((item.isVisible()))
            {
                // clear icon color
                Drawable icon = item.getIcon();
                if (icon != null)
                {
                    // Passing null removes a tint applied by changeMenuIconColor or
                    // changeMoreMenuIconColor.
                    icon.setColorFilter(null);
                    item.setIcon(icon);
                }
            }
        }
    }

    /**
     * Get action icon color
     *
     * @return action icon color ( int )
     */
    public static int getActionIconColor()
    {
        return getColorInt(10);
    }

    /**
     * Theme action bar icon
     *
     * @param menu - actionbar menu
     */
    public static void themeMoreActionBarIcons(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if ((item.isVisible()))
            {
                changeMoreMenuIconColor(item);
            }
        }
    }

    /**
     * Theme actionbar icon
     *
     * @param menu - menu
     */
    public static void themeActionBarIcons(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if ((item.isVisible()))
            {
                changeMenuIconColor(item);
            }
        }
    }

    /**
     * Set status bar color
     * @param window - window
     */
    public static void setThemeOnStatusBar(Window window)
    {
        //clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        //finally change the color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // setStatusBarColor exists only from Lollipop on, and it has effect only once the
            // translucent flag is cleared and the draws-system-bar-backgrounds flag is set above.
            // With no theme color this sets 0, giving a transparent status bar.
            window.setStatusBarColor(ThemeManager.getActionBarBackgroundColor());
        }

    }

    /**
     * Set actionbar theme
     * @param activity - activity
     */
    public static void setThemeOnActionBar(AppCompatActivity activity)
    {
        if (activity.getSupportActionBar() != null)
        {
            String color = getColor(6);
            if (!TextUtils.isEmpty(color))
            {
                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
            }

            // Assumes the support action bar is a Toolbar with id action_bar. If that view is
            // missing, getChildCount throws NullPointerException.
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.action_bar);
            for (int i = 0; i < toolbar.getChildCount(); i++)
            {
                // Theme actionbar title if it is TextView
                if (toolbar.getChildAt(i) instanceof TextView)
                {
                    // set title color based on json
                    TextView abTitle = (TextView) toolbar.getChildAt(i);
                    if (abTitle != null)
                    {
                        String textColor = getColor(1);
                        if (!TextUtils.isEmpty(textColor))
                        {
                            abTitle.setTextColor(Color.parseColor(textColor));
                        }
                    }
                }

                // Theme actionbar navigation icon if it is ImageButton
                if (toolbar.getChildAt(i) instanceof ImageButton)
                {
                    ImageButton abIcon = (ImageButton) toolbar.getChildAt(i);
                    if (abIcon != null)
                    {
                        // ImageButton extends ImageView, so a button is tinted here and again by
                        // the next block with the same color. An unset theme color gives 0, and
                        // setColorFilter(0) makes the icon transparent.
                        abIcon.setColorFilter(getPrimaryActionColor());
                    }
                }

                // Theme actionbar navigation icon if it is ImageView
                if (toolbar.getChildAt(i) instanceof ImageView)
                {
                    ImageView abIcon = (ImageView) toolbar.getChildAt(i);
                    if (abIcon != null)
                    {
                        abIcon.setColorFilter(getPrimaryActionColor());
                    }
                }
            }
        }
    }

    /**
     * Parse color attributes
     * @param context - context
     * @param attrs - attribute
     * @return color int
     */
    public static int getColorIntFromAttrs(Context context, AttributeSet attrs)
    {
        int color = 0;
        if (context.getTheme() != null && attrs != null)
        {
            // The styleable must be recycled, which is why it is released in finally even when
            // parsing the color throws.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AppStudioTheme, 0, 0);
            try
            {
                // A missing attribute reads as 0. getColor has no case 0, so the result stays 0,
                // meaning "no color".
                int identifier = typedArray.getInteger(R.styleable.AppStudioTheme_colors, 0);
                String colorString = getColor(identifier);
                if (!TextUtils.isEmpty(colorString))
                {
                    color = Color.parseColor(colorString);
                }
            }
            finally
            {
                typedArray.recycle();
            }
        }
        return color;
    }
}
