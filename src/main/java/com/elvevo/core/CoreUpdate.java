/*
 * An immutable pairing of a transaction's reference with the customer's contact details.
 * AndroidTerminal.updateTransaction sends it to RestConnector.updateTransaction, adding the
 * connected reader's serial number when a reader is connected.
 */
package com.elvevo.core;

/**
 * The customer's e-mail and mobile number to add to a transaction.
 */
public class CoreUpdate
{
    private final String uniqueRef;
    private final String email;
    private final String mobile;

    public CoreUpdate (String uniqueRef, String email, String mobile)
    {
        this.uniqueRef = uniqueRef;
        this.email = email;
        this.mobile = mobile;
    }

    public String getUniqueRef ()
    {
        return uniqueRef;
    }

    public String getEmail ()
    {
        return email;
    }

    public String getMobile ()
    {
        return mobile;
    }
}
