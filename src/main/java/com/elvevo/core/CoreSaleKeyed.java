/*
 * Adds keyed card details to a sale; the amount, order id, taxes, tip and total all come from
 * CoreSale unchanged.
 */
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A sale of a card whose details are keyed in.
 */
public class CoreSaleKeyed extends CoreSale
{
    /**
     * Every card field is null until its setter runs, and the setters store the strings as given
     * with no format check, so callers own the form of the number, CVV and expiry.
     */
    private String cardHolderName;
    private String cardNumber;
    private String cardCvv;
    private String cardType;
    private String expiryDate;

    public CoreSaleKeyed (BigDecimal amount, String orderId)
    {
        super (amount, orderId);
    }

    public String getCardHolderName ()
    {
        return cardHolderName;
    }

    public void setCardHolderName (String cardHolderName)
    {
        this.cardHolderName = cardHolderName;
    }

    public String getCardNumber ()
    {
        return cardNumber;
    }

    public void setCardNumber (String cardNumber)
    {
        this.cardNumber = cardNumber;
    }

    public String getCardCvv ()
    {
        return cardCvv;
    }

    public void setCardCvv (String cardCvv)
    {
        this.cardCvv = cardCvv;
    }

    public String getCardType ()
    {
        return cardType;
    }

    public void setCardType (String cardType)
    {
        this.cardType = cardType;
    }

    public String getExpiryDate ()
    {
        return expiryDate;
    }

    public void setExpiryDate (String expiryDate)
    {
        this.expiryDate = expiryDate;
    }
}
