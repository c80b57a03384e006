/*
 * The terminal's configuration as the gateway returns it; the parser copies it into the SDK's
 * settings by JSON name, and update answers share this shape.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.CoreTax;
import com.elvevo.core.CoreTip;

import java.util.ArrayList;

/**
 * The terminal's configuration: currency, taxes, tips and the flags of what it allows.
 */
public class TerminalConfiguration
{
    private String currency;
    /**
     * These start as empty lists, so a configuration whose JSON has no taxes or tips field gives
     * empty lists, not null.
     */
    private ArrayList<CoreTax> taxes = new ArrayList<CoreTax> ();
    private ArrayList<CoreTip> tips = new ArrayList<CoreTip> ();
    /**
     * The flags are boxed, so a flag missing from the answer stays null, not false.
     */
    private Boolean allowMsrFallback;
    private Boolean allowKeyed;
    private Boolean allowTax;
    private Boolean allowUnreferenced;

    public String getCurrency ()
    {
        return currency;
    }

    public ArrayList<CoreTax> getTaxes ()
    {
        return taxes;
    }

    public ArrayList<CoreTip> getTips ()
    {
        return tips;
    }

    /**
     * Can return null; unboxing that null in a condition would throw.
     */
    public Boolean isAllowMsrFallback ()
    {
        return allowMsrFallback;
    }

    public void setAllowMsrFallback (Boolean allowMsrFallback)
    {
        this.allowMsrFallback = allowMsrFallback;
    }

    public Boolean isAllowKeyed ()
    {
        return allowKeyed;
    }

    public void setAllowKeyed (Boolean allowKeyed)
    {
        this.allowKeyed = allowKeyed;
    }

    public Boolean isAllowTax ()
    {
        return allowTax;
    }

    public void setAllowTax (Boolean allowTax)
    {
        this.allowTax = allowTax;
    }

    public Boolean isAllowUnreferenced ()
    {
        return allowUnreferenced;
    }

    public void setAllowUnreferenced (Boolean allowUnreferenced)
    {
        this.allowUnreferenced = allowUnreferenced;
    }
}
