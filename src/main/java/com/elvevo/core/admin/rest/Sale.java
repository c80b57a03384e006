/*
 * Wire model of a sale, filled by the parser and signed like the other protected requests; Gson
 * writes its non-null fields into the request JSON.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.CoreTax;
import com.elvevo.core.CoreTip;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A sale: order id, amount, tip and taxes, and the card: keyed or swiped details, or EMV data.
 */
public class Sale extends ProtectedMethod
{
    private String orderId;
    private BigDecimal amount;
    private String currency;
    private CoreTip tip;
    /**
     * Left null when the request has no taxes, so Gson leaves the field out.
     */
    private ArrayList<CoreTax> taxes;
    /**
     * Keyed details or track data. The parser sets either this or emv, never both.
     */
    private CardDetails cardDetails;
    /**
     * Tags parsed from the reader's hex TLV, set only when the sale is not keyed and has EMV data.
     */
    private Emv emv;

    public String getOrderId ()
    {
        return orderId;
    }

    public void setOrderId (String orderId)
    {
        this.orderId = orderId;
    }

    public BigDecimal getAmount ()
    {
        return amount;
    }

    public void setAmount (BigDecimal amount)
    {
        this.amount = amount;
    }

    public String getCurrency ()
    {
        return currency;
    }

    public void setCurrency (String currency)
    {
        this.currency = currency;
    }

    public CoreTip getTip ()
    {
        return tip;
    }

    public void setTip (CoreTip tip)
    {
        this.tip = tip;
    }

    public ArrayList<CoreTax> getTaxes ()
    {
        return taxes;
    }

    public void setTaxes (ArrayList<CoreTax> taxes)
    {
        this.taxes = taxes;
    }

    public CardDetails getCardDetails ()
    {
        return cardDetails;
    }

    public void setCardDetails (CardDetails cardDetails)
    {
        this.cardDetails = cardDetails;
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
