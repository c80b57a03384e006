/*
 * A signed request that attaches customer contact details and issuer script results to the
 * transaction of a unique reference.
 */
package com.elvevo.core.admin.rest;

/**
 * Adds customer details and the issuer script results to a transaction.
 */
public class TransactionUpdate extends ProtectedMethod
{
    private String uniqueRef;
    /**
     * Gson leaves a null value out of the JSON it writes.
     */
    private CustomerDetails customerDetails;
    /**
     * Sent as a tag list, the same shape as other EMV data.
     */
    private Emv issuerScriptResults;

    public String getUniqueRef ()
    {
        return uniqueRef;
    }

    public void setUniqueRef (String uniqueRef)
    {
        this.uniqueRef = uniqueRef;
    }

    public CustomerDetails getCustomerDetails ()
    {
        return customerDetails;
    }

    public void setCustomerDetails (CustomerDetails customerDetails)
    {
        this.customerDetails = customerDetails;
    }

    public Emv getIssuerScriptResults ()
    {
        return issuerScriptResults;
    }

    public void setIssuerScriptResults (Emv issuerScriptResults)
    {
        this.issuerScriptResults = issuerScriptResults;
    }
}
