package com.elvevo.core.common;

import com.elvevo.core.common.enums.CoreError;

/**
 * An error of the SDK, with its CoreError and message.
 */
public class CoreException extends Exception
{
    private final CoreError error;

    public CoreException (CoreError error, String message)
    {
        super (message);
        this.error = error;
    }

    /**
     * @return the error
     */
    public CoreError getError ()
    {
        return error;
    }
}
