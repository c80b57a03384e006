package com.elvevo.core;

/**
 * The reversal of a sale, by the sale's unique reference.
 */
public class CoreReversal
{
    private final String uniqueRef;

    public CoreReversal (String uniqueRef)
    {
        this.uniqueRef = uniqueRef;
    }

    public String getUniqueRef ()
    {
        return uniqueRef;
    }
}
