package com.elvevo.core;

/**
 * A named tax, a percentage of the sale amount.
 */
public class CoreTax extends CoreSetting
{
    private String name;

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }
}
