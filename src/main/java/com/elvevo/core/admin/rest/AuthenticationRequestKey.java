package com.elvevo.core.admin.rest;

/**
 * A key issued by the gateway: the temporary key of a request, or the key the sign-in page takes.
 */
public class AuthenticationRequestKey
{
    private String key;

    public String getKey ()
    {
        return key;
    }

    public void setKey (String key)
    {
        this.key = key;
    }
}
