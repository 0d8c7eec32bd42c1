/*
 * Plain holder for the theme's colour strings: whatever parses the theme file fills it through the
 * setters, and themed views read it through the getters. Nothing is checked, converted or
 * defaulted here, so each getter returns exactly the string last given to its setter.
 */
package com.bririlin.appstudio.theme;

/**
 * The colours read from the theme file (assets/appstudio.theme), as colour strings such as
 * "#6B4E71"; a colour the file leaves out stays null.
 */
public class ColorVariableConstants
{
    /**
     * Every field starts null and changes only when its setter is called, so readers must handle
     * null for each colour.
     */
    private String primaryTextColor;
    private String primaryActionTextColor;
    private String skipButtonColor;
    private String issueBackgroundColor;
    private String storeBackgroundColor;
    private String actionBarBackgroundColor;
    private String updateButtonColor;
    private String menuBackgroundColor;
    private String secondaryMenuBackgroundColor;
    /**
     * The field, getter and setter all use this spelling; any code that looks these accessors up
     * by name must use it as well.
     */
    private String actonBarIconColor;
    private String secondaryItemColor;

    public String getPrimaryTextColor()
    {
        // Returns the stored string as is; it is not parsed into a colour value here.
        return primaryTextColor;
    }

    /**
     * The string is not validated, so a malformed value is accepted and only fails where it is
     * turned into a colour.
     */
    public void setPrimaryTextColor(String primaryTextColor)
    {
        this.primaryTextColor = primaryTextColor;
    }

    public String getPrimaryActionTextColor()
    {
        return primaryActionTextColor;
    }

    public void setPrimaryActionTextColor(String primaryActionTextColor)
    {
        this.primaryActionTextColor = primaryActionTextColor;
    }

    public String getSkipButtonColor()
    {
        return skipButtonColor;
    }

    public void setSkipButtonColor(String skipButtonColor)
    {
        this.skipButtonColor = skipButtonColor;
    }

    public String getIssueBackgroundColor()
    {
        return issueBackgroundColor;
    }

    public void setIssueBackgroundColor(String issueBackgroundColor)
    {
        this.issueBackgroundColor = issueBackgroundColor;
    }

    public String getStoreBackgroundColor()
    {
        return storeBackgroundColor;
    }

    public void setStoreBackgroundColor(String storeBackgroundColor)
    {
        this.storeBackgroundColor = storeBackgroundColor;
    }

    public String getActionBarBackgroundColor()
    {
        return actionBarBackgroundColor;
    }

    public void setActionBarBackgroundColor(String actionBarBackgroundColor)
    {
        this.actionBarBackgroundColor = actionBarBackgroundColor;
    }

    public String getUpdateButtonColor()
    {
        return updateButtonColor;
    }

    public void setUpdateButtonColor(String updateButtonColor)
    {
        this.updateButtonColor = updateButtonColor;
    }

    public String getMenuBackgroundColor()
    {
        return menuBackgroundColor;
    }

    public void setMenuBackgroundColor(String menuBackgroundColor)
    {
        this.menuBackgroundColor = menuBackgroundColor;
    }

    public String getSecondaryMenuBackgroundColor()
    {
        return secondaryMenuBackgroundColor;
    }

    public void setSecondaryMenuBackgroundColor(String secondaryMenuBackgroundColor)
    {
        this.secondaryMenuBackgroundColor = secondaryMenuBackgroundColor;
    }

    /**
     * Like the other getters, this may return null when the theme gave no value for it.
     */
    public String getActonBarIconColor()
    {
        return actonBarIconColor;
    }

    public void setActonBarIconColor(String actonBarIconColor)
    {
        this.actonBarIconColor = actonBarIconColor;
    }

    public String getSecondaryItemColor()
    {
        return secondaryItemColor;
    }

    public void setSecondaryItemColor(String secondaryItemColor)
    {
        this.secondaryItemColor = secondaryItemColor;
    }
}
