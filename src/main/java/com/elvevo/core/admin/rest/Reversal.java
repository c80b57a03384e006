/*
 * Asks the gateway to reverse a sale, named by a unique reference that the parser requires to be
 * non-blank.
 */
package com.elvevo.core.admin.rest;

/**
 * The reversal of a sale.
 */
public class Reversal extends ProtectedMethod
{
    private String uniqueRef;

    public String getUniqueRef ()
    {
        return uniqueRef;
    }

    public void setUniqueRef (String uniqueRef)
    {
        this.uniqueRef = uniqueRef;
    }
}
