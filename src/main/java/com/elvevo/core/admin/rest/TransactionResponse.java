/*
 * The gateway's answer to a transaction, read by Gson; the parser copies its fields by JSON name
 * into the SDK response type chosen by the request's class.
 */
package com.elvevo.core.admin.rest;

import java.math.BigDecimal;

/**
 * The gateway's answer to a sale, refund or reversal: code A (approved) or D (declined), and for a chip card the issuer's EMV tags.
 */
public class TransactionResponse
{
    private String uniqueRef;
    private String orderId;
    /**
     * Copied unchanged into the SDK response; the parser does not interpret it.
     */
    private String code;
    private String responseText;
    private String approvalCode;
    private String dateTime;
    private BigDecimal amount;
    private String currency;
    /**
     * When present on a sale's answer, the parser writes these tags back as one hex TLV string for
     * the reader.
     */
    private Emv emv;

    public void setUniqueRef (String uniqueRef)
    {
        this.uniqueRef = uniqueRef;
    }

    public void setOrderId (String orderId)
    {
        this.orderId = orderId;
    }

    public void setCode (String code)
    {
        this.code = code;
    }

    public void setResponseText (String responseText)
    {
        this.responseText = responseText;
    }

    public void setApprovalCode (String approvalCode)
    {
        this.approvalCode = approvalCode;
    }

    public void setDateTime (String dateTime)
    {
        this.dateTime = dateTime;
    }

    public void setAmount (BigDecimal amount)
    {
        this.amount = amount;
    }

    public void setCurrency (String currency)
    {
        this.currency = currency;
    }

    public Emv getEmv ()
    {
        return emv;
    }

    public void setEmv (Emv emv)
    {
        this.emv = emv;
    }
}
