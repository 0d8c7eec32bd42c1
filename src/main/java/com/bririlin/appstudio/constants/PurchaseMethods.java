/*
 * Lists the ways a purchase can be made, each with a mixed-case display name and an integer code,
 * and maps codes back to constants.
 */
package com.bririlin.appstudio.constants;

public enum PurchaseMethods
{
    THIRD_PARTY("ThirdParty",0),
    GOOGLE("Google",1),
    AMAZON("Amazon",2),
    UNKNOWN("Unknown",3),
    FREE("Free",4);
    
    private String name;

    private int code;

    private PurchaseMethods(String name, int code)
    {
        this.name = name;
        this.code = code;
    }

    /**
     * An unrecognised code such as 7 returns null, not UNKNOWN, so callers must check for null.
     */
    public static PurchaseMethods purchaseMethodsForCode(int code)
    {
        PurchaseMethods result = null;
        switch (code)
        {
        case 0:
            result = PurchaseMethods.THIRD_PARTY;
            break;
        case 1:
            result = PurchaseMethods.GOOGLE;
            break;
        case 2:
            result = PurchaseMethods.AMAZON;
            break;
        case 3:
        	result = PurchaseMethods.UNKNOWN;
        	break;
        case 4:
            result = PurchaseMethods.FREE;
            break;

        default:
            break;
        }
        return result;
    }
    
    public String getName()
    {
        return this.name;
    }
    
    public int getCode()
    {
        return this.code;
    }

}
