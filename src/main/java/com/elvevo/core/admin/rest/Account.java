/*
 * Holds the terminal fields placed in each signed request; the parser fills only the terminal id
 * and type, and Gson leaves any null field out of the JSON it writes.
 */
package com.elvevo.core.admin.rest;

/**
 * The terminal a request is made for.
 */
public class Account
{
    private String terminalId;
    private String terminalType;
    private String deviceId;

    public String getTerminalId ()
    {
        return terminalId;
    }

    public void setTerminalId (String terminalId)
    {
        this.terminalId = terminalId;
    }

    public void setTerminalType (String terminalType)
    {
        this.terminalType = terminalType;
    }

    public void setDeviceId (String deviceId)
    {
        this.deviceId = deviceId;
    }
}
