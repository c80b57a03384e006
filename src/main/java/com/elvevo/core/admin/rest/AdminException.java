package com.elvevo.core.admin.rest;

import com.google.gson.JsonObject;

/**
 * An error answer of the gateway, with its JSON body.
 */
public class AdminException extends Exception
{
    private final JsonObject json;

    public AdminException (JsonObject json)
    {
        super (String.valueOf (json));
        this.json = json;
    }

    /**
     * @return the error body
     */
    public JsonObject getJson ()
    {
        return json;
    }
}
