package com.elvevo.core.admin;

import android.util.Log;

/**
 * Writes the SDK's debug lines to Android's log while debug is on.
 */
public class AdminLogger
{
    private static final AdminLogger INSTANCE = new AdminLogger ();

    private volatile boolean debug;

    /**
     * @return the shared logger
     */
    public static AdminLogger getInstance ()
    {
        return INSTANCE;
    }

    /**
     * Switches logging on or off.
     */
    public void setDebug (boolean debug)
    {
        this.debug = debug;
    }

    /**
     * Logs a line while debug is on.
     */
    public void log (String message)
    {
        if (debug)
        {
            Log.d ("ElvevoCore", message);
        }
    }
}
