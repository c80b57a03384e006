/*
 * Holds a refund request: the amount is fixed at construction with no setter, while the unique
 * reference and the reason stay null until their setters run.
 */
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A refund of a sale, referenced by the sale's unique reference.
 */
public class CoreRefund
{
    private BigDecimal amount;
    private String uniqueRef;
    private String reason;

    public CoreRefund (BigDecimal amount)
    {
        this.amount = amount;
    }

    public BigDecimal getAmount ()
    {
        return amount;
    }

    public String getUniqueRef ()
    {
        return uniqueRef;
    }

    public void setUniqueRef (String uniqueRef)
    {
        this.uniqueRef = uniqueRef;
    }

    public String getReason ()
    {
        return reason;
    }

    public void setReason (String reason)
    {
        this.reason = reason;
    }
}
