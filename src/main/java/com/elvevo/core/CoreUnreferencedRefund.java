/*
 * Carries a refund paid to card details typed in by hand rather than to an earlier sale. The
 * amount goes to CoreRefund, and the order id is fixed when the object is built. The card fields
 * are set one at a time and stay null until set. AndroidTerminal.processUnreferencedRefund sends
 * the object to RestConnector.requestUnreferencedRefund on a worker thread and reports the result
 * through onRefundResponse.
 */
package com.elvevo.core;

import java.math.BigDecimal;

/**
 * A refund to a keyed card, referencing no sale.
 */
public class CoreUnreferencedRefund extends CoreRefund
{
    private String orderId;
    private String cardHolderName;
    private String cardNumber;
    /**
     * Card number, CVV and expiry are plain strings with no format check here, so any value set is
     * passed on as it is.
     */
    private String cardCvv;
    private String cardType;
    private String expiryDate;

    public CoreUnreferencedRefund (BigDecimal amount, String orderId)
    {
        super (amount);
        this.orderId = orderId;
    }

    public String getOrderId ()
    {
        return orderId;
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
