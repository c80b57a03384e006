/*
 * Works as a plain getter and setter holder: each field is null until its setter runs, and no
 * setter checks or transforms its input.
 */
package com.elvevo.core;

/**
 * A payment terminal as the gateway knows it: its URLs, id, secret, type, currency and the
 * authentication token of the signed-in user.
 */
public class CoreTerminal
{
    /**
     * The two URLs are separate fields, so setting one leaves the other unchanged.
     */
    private String terminalUrl;
    private String authorizationUrl;
    private String terminalId;
    private String secret;
    private String terminalType;
    private String currency;
    /**
     * The token can be replaced alone through setToken without touching the id, the secret or the
     * URLs.
     */
    private String token;

    public String getTerminalUrl ()
    {
        return terminalUrl;
    }

    public void setTerminalUrl (String terminalUrl)
    {
        this.terminalUrl = terminalUrl;
    }

    public String getAuthorizationUrl ()
    {
        return authorizationUrl;
    }

    public void setAuthorizationUrl (String authorizationUrl)
    {
        this.authorizationUrl = authorizationUrl;
    }

    public String getTerminalId ()
    {
        return terminalId;
    }

    public void setTerminalId (String terminalId)
    {
        this.terminalId = terminalId;
    }

    public String getSecret ()
    {
        return secret;
    }

    public void setSecret (String secret)
    {
        this.secret = secret;
    }

    public String getTerminalType ()
    {
        return terminalType;
    }

    public void setTerminalType (String terminalType)
    {
        this.terminalType = terminalType;
    }

    public String getCurrency ()
    {
        return currency;
    }

    public void setCurrency (String currency)
    {
        this.currency = currency;
    }

    public String getToken ()
    {
        return token;
    }

    public void setToken (String token)
    {
        this.token = token;
    }
}
