/*
 * Gives each content kind a lowercase name and an integer code, and converts in both directions.
 * Name lookups use a map filled once when the enum loads, and code lookups use a fixed switch.
 * Unmatched input gives null.
 */
package com.bririlin.appstudio.constants;

import java.util.HashMap;

public enum ContentType
{
    ARTICLE("article",0),
    ADVERT("advert",1),
    TOC("toc",2);
    
    /**
     * Written only by the static block below, keyed by each constant's name.
     */
    private static HashMap<String, ContentType> nameToContentType = new HashMap<String, ContentType>();

    static
    {
        ContentType[] types = ContentType.values();
        for (ContentType contentType : types)
        {
            nameToContentType.put(contentType.getName(), contentType);
        }
    }

    private String name;

    private int code;

    private ContentType(String name, int code)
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
     * Tries the exact name first, then the lowercased form, so "ARTICLE" still resolves to
     * ARTICLE; a null or unknown name such as "page" gives null.
     */
    public static ContentType contentTypeForName(String name)
    {
        ContentType result = null;
        if (name != null)
        {
            result = nameToContentType.get(name);
            if (result == null)
            {
                result = nameToContentType.get(name.toLowerCase());
            }
        }
        return result;
    }
    
    /**
     * The cases must match the codes in the constant list; any other code, e.g. 3, gives null.
     */
    public static ContentType contentTypeForCode(int code)
    {
        ContentType result = null;
        switch (code)
        {
        case 0:
            result = ARTICLE;
            break;
        case 1:
            result = ADVERT;
            break;
        case 2:
        	result = TOC;
        	break;

        default:
            break;
        }
        return result;
    }
    
    /**
     * Boxed so that a null or unknown name can yield null instead of a number.
     */
    public static Integer contentTypeCodeForName(String name)
    {
        Integer result = null;
        ContentType orientation = contentTypeForName(name);
        if (orientation != null)
        {
            result = orientation.getCode();
        }
        return result;
    }
}
