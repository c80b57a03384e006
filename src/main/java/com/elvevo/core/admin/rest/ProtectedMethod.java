package com.elvevo.core.admin.rest;

import com.google.gson.Gson;

import java.security.MessageDigest;

/**
 * Base of the requests posted to the gateway: the terminal's account and the hash that signs the
 * request with the terminal's secret. The secret itself is not sent.
 */
public abstract class ProtectedMethod
{
    private Account account;
    private String apiKey;
    private transient String secret;
    private String hash;

    public Account getAccount ()
    {
        return account;
    }

    public void setAccount (Account account)
    {
        this.account = account;
    }

    public String getApiKey ()
    {
        return apiKey;
    }

    /**
     * Sets the temporary key of the requests that need one.
     */
    public void setApiKey (String apiKey)
    {
        this.apiKey = apiKey;
    }

    public String getSecret ()
    {
        return secret;
    }

    public void setSecret (String secret)
    {
        this.secret = secret;
    }

    public String getHash ()
    {
        return hash;
    }

    /**
     * Signs the request: the hash is the hex SHA-512 of the request's JSON without the hash,
     * followed by ":" and the secret.
     */
    public void calcHash () throws Exception
    {
        hash = null;
        byte [] digest = MessageDigest.getInstance ("SHA-512").digest ((new Gson ().toJson (this) + ":" + secret).getBytes ("UTF-8"));
        StringBuilder sb = new StringBuilder ();
        for (byte b : digest)
        {
            sb.append (String.format ("%02x", b));
        }
        hash = sb.toString ();
    }
}
