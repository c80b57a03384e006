package com.elvevo.core;

import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A sale: its amount and order id, tip and taxes, how the reader takes the card, and what the reader
 * read from it (track data of a swipe, or the EMV TLV data of a chip or contactless card).
 */
public class CoreSale
{
    private BigDecimal amount;
    private String orderId;
    private ArrayList<CoreTax> taxes = new ArrayList<CoreTax> ();
    private CoreTip tip;
    private boolean contactlessTransaction;
    private boolean msrOnly;
    private boolean enableEmv = true;
    private String trackData;
    private String emvData;

    public CoreSale (BigDecimal amount, String orderId)
    {
        this.amount = amount;
        this.orderId = orderId;
    }

    public BigDecimal getAmount ()
    {
        return amount;
    }

    public String getOrderId ()
    {
        return orderId;
    }

    public ArrayList<CoreTax> getTaxes ()
    {
        return taxes;
    }

    /**
     * Adds a tax, given by its name and percentage.
     */
    public void addTax (CoreTax tax)
    {
        taxes.add (tax);
    }

    public CoreTip getTip ()
    {
        return tip;
    }

    public void setTip (CoreTip tip)
    {
        this.tip = tip;
    }

    /**
     * Sets a tip of a fixed amount.
     */
    public void addTipWithAmount (BigDecimal tipAmount)
    {
        tip = new CoreTip ();
        tip.setTipType (TipType.FIXED_AMOUNT);
        tip.setAmount (tipAmount);
    }

    /**
     * @return the amount with the tip and the taxes (percentages of the amount)
     */
    public BigDecimal getTotalAmount ()
    {
        BigDecimal total = amount;
        if (tip != null)
        {
            total = total.add (tip.applyTo (amount));
        }
        for (CoreTax tax : taxes)
        {
            total = total.add (tax.applyTo (amount));
        }
        return total;
    }

    public boolean isContactlessTransaction ()
    {
        return contactlessTransaction;
    }

    public void setContactlessTransaction (boolean contactlessTransaction)
    {
        this.contactlessTransaction = contactlessTransaction;
    }

    public boolean isMsrOnly ()
    {
        return msrOnly;
    }

    /**
     * Takes the card by swipe only.
     */
    public void setmsrOnly (boolean msrOnly)
    {
        this.msrOnly = msrOnly;
    }

    public boolean isEnableEmv ()
    {
        return enableEmv;
    }

    public void setEnableEmv (boolean enableEmv)
    {
        this.enableEmv = enableEmv;
    }

    public String getTrackData ()
    {
        return trackData;
    }

    /**
     * Sets the track 2 data of a swiped card (card number, '=', expiry YYMM, service code, ...).
     */
    public void setTrackData (String trackData)
    {
        this.trackData = trackData;
    }

    public String getEmvData ()
    {
        return emvData;
    }

    /**
     * Sets the EMV data of a chip or contactless card, as hex TLV from the reader.
     */
    public void setEmvData (String emvData)
    {
        this.emvData = emvData;
    }
}
