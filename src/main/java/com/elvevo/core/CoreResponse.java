package com.elvevo.core;

import com.google.gson.Gson;

import java.math.BigDecimal;

/**
 * The gateway's answer to a transaction: code A (approved) or D (declined), its text, unique
 * reference, approval code, date and amount.
 */
public class CoreResponse
{
    private String uniqueRef;
    private String orderId;
    private String code;
    private String responseText;
    private String approvalCode;
    private String dateTime;
    private BigDecimal amount;
    private String currency;

    /**
     * @return true when the gateway approved the transaction
     */
    public boolean isApproved ()
    {
        return "A".equals (code);
    }

    public String getUniqueRef ()
    {
        return uniqueRef;
    }

    public String getOrderId ()
    {
        return orderId;
    }

    public BigDecimal getAmount ()
    {
        return amount;
    }

    /**
     * @return this response as JSON text
     */
    public String getAsJsonObject ()
    {
        return new Gson ().toJson (this);
    }
}
