package com.elvevo.core.admin.rest;

/**
 * A request that can't be sent: a value it needs is missing or wrong.
 */
public class ValidationException extends Exception
{
    public ValidationException (String message)
    {
        super (message);
    }
}
