/*
 * Gives portrait and landscape a name and a code, and works out the current orientation from a
 * display's size, a Configuration orientation value, a view's context or the app context from
 * AppStudioCore. The view overload reuses the int overload's mapping. getAppOrientation uses its
 * own mapping, which differs only for values other than portrait, landscape and undefined.
 */
package com.bririlin.appstudio.constants;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.View;

import com.bririlin.appstudio.AppStudioCore;

import java.util.HashMap;

public enum PageOrientation
{
    PORTRAIT("portrait",0), LANDSCAPE("landscape",1);
    /**
     * Written only by the static block below, keyed by each constant's lowercase name.
     */
    private static HashMap<String, PageOrientation> nameToOrientation = new HashMap<String, PageOrientation>();

    static
    {
        PageOrientation[] orientations = PageOrientation.values();
        for (PageOrientation orientation : orientations)
        {
            nameToOrientation.put(orientation.getName(), orientation);
        }
    }

    private String name;

    private int code;

    private PageOrientation(String name, int code)
    {
        this.name = name;
        this.code = code;
    }

    public String getName()
    {
        return this.name;
    }

    public int getCode()
    {
        return this.code;
    }

    /**
     * Exact match first, then the lowercased name, so "Landscape" gives LANDSCAPE; a null or
     * unknown name gives null.
     */
    public static PageOrientation orientationForName(String name)
    {
        PageOrientation result = null;
        if (name != null)
        {
            result = nameToOrientation.get(name);
            if (result == null)
            {
                result = nameToOrientation.get(name.toLowerCase());
            }
        }
        return result;
    }
    
    /**
     * Only a strictly wider display is LANDSCAPE, so a square one, e.g. 800 by 800, counts as
     * PORTRAIT.
     */
    public static PageOrientation getPageOrientation(Display display) 
    {
        PageOrientation result = PageOrientation.PORTRAIT;
        if (display.getWidth() > display.getHeight()) 
        {
            result = PageOrientation.LANDSCAPE;
        }
        return result;
    }

    /**
     * ORIENTATION_UNDEFINED is treated as LANDSCAPE along with ORIENTATION_LANDSCAPE; portrait and
     * any other value give PORTRAIT.
     */
    public static PageOrientation getPageOrientation(int configType)
    {
        PageOrientation result = PageOrientation.PORTRAIT;
        if (configType == Configuration.ORIENTATION_UNDEFINED || configType == Configuration.ORIENTATION_LANDSCAPE)
        {
            result = PageOrientation.LANDSCAPE;
        }
        return result;
    }

    /**
     * Uses the orientation in the configuration of the view's own context and maps it through the
     * int overload.
     */
    public static PageOrientation getPageOrientation(View view)
    {
        Context context = view.getContext();
        return getPageOrientation(context.getResources().getConfiguration().orientation);
    }  
    
    /**
     * Reverse of getCode; codes other than 0 and 1 give null.
     */
    public static PageOrientation orientationForCode(int code)
    {
        PageOrientation result = null;
        switch (code)
        {
        case 0:
            result = PageOrientation.PORTRAIT;
            break;
        case 1:
            result = PageOrientation.LANDSCAPE;
            break;

        default:
            break;
        }
        return result;
    }
    
    /**
     * Null for a null or unknown name, otherwise the boxed code, e.g. "portrait" gives 0.
     */
    public static Integer orientationCodeForName(String name)
    {
        Integer result = null;
        PageOrientation orientation = orientationForName(name);
        if (orientation != null)
        {
            result = orientation.getCode();
        }
        return result;
    }
    
    /**
     * Unlike the int overload, any value other than ORIENTATION_PORTRAIT, undefined included, maps
     * to LANDSCAPE. Needs AppStudioCore.getAppContext() to return a context.
     */
    public static PageOrientation getAppOrientation()
    {
        int orientType = AppStudioCore.getAppContext().getResources().getConfiguration().orientation;
        PageOrientation orient = orientType == Configuration.ORIENTATION_PORTRAIT ? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE;
        return orient;
    }
}
