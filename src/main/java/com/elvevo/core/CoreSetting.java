package com.elvevo.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A terminal setting, a tax or a tip: a percentage or a fixed amount, known to the gateway by its uid.
 */
public class CoreSetting
{
    private String uid;
    private BigDecimal percentage;
    private BigDecimal amount;

    public String getUid ()
    {
        return uid;
    }

    public void setUid (String uid)
    {
        this.uid = uid;
    }

    public BigDecimal getPercentage ()
    {
        return percentage;
    }

    public void setPercentage (BigDecimal percentage)
    {
        this.percentage = percentage;
    }

    public BigDecimal getAmount ()
    {
        return amount;
    }

    public void setAmount (BigDecimal amount)
    {
        this.amount = amount;
    }

    /**
     * Works out the amount on a base: the percentage of it where one is set (rounded half even to
     * cents), else the fixed amount.
     *
     * @param base the amount the percentage applies to
     * @return the amount
     */
    public BigDecimal applyTo (BigDecimal base)
    {
        if (percentage != null)
        {
            amount = percentage.multiply (base).divide (BigDecimal.valueOf (100), 2, RoundingMode.HALF_EVEN);
        }
        return amount;
    }
}
