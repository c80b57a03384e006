/*
 * Holds terminal configuration values and renders them as JSON text with Gson.
 */
package com.elvevo.core;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * The terminal's configuration: its currency, taxes, tips and what it allows.
 */
public class CoreSettings
{
    /**
     * No constructor or setter fills these fields, so they stay null or false unless they are set
     * reflectively, as Gson deserialization does.
     */
    private String currency;
    private ArrayList<CoreTax> taxes;
    private ArrayList<CoreTip> tips;
    private boolean allowMsrFallback;
    private boolean allowKeyed;
    private boolean allowTax;
    private boolean allowUnreferenced;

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

    public boolean isAllowMsrFallback ()
    {
        return allowMsrFallback;
    }

    public boolean isAllowKeyed ()
    {
        return allowKeyed;
    }

    public boolean isAllowTax ()
    {
        return allowTax;
    }

    public boolean isAllowUnreferenced ()
    {
        return allowUnreferenced;
    }

    /**
     * @return these settings as JSON text
     */
    public String getAsJsonObject ()
    {
        // A fresh Gson serializes every field on each call; by default Gson drops null fields, so
        // unset lists are absent from the text.
        return new Gson ().toJson (this);
    }
}
