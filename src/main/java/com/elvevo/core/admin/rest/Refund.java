package com.elvevo.core.admin.rest;

import java.math.BigDecimal;

/**
 * A refund: amount and reason, and its method: the unique reference of the sale, or an unreferenced refund to a card.
 */
public class Refund extends ProtectedMethod
{
    private BigDecimal amount;
    private String currency;
    private String reason;
    private RefundMethod refundMethod;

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

    public void setReason (String reason)
    {
        this.reason = reason;
    }

    public RefundMethod getRefundMethod ()
    {
        return refundMethod;
    }

    public void setRefundMethod (RefundMethod refundMethod)
    {
        this.refundMethod = refundMethod;
    }

    /**
     * What is refunded: the sale of a unique reference, or an unreferenced refund.
     */
    public static class RefundMethod
    {
        private String uniqueRef;
        private Unreferenced unreferenced;

        public String getUniqueRef ()
        {
            return uniqueRef;
        }

        public void setUniqueRef (String uniqueRef)
        {
            this.uniqueRef = uniqueRef;
        }

        public Unreferenced getUnreferenced ()
        {
            return unreferenced;
        }

        public void setUnreferenced (Unreferenced unreferenced)
        {
            this.unreferenced = unreferenced;
        }
    }

    /**
     * A refund to a card, under its own order id.
     */
    public static class Unreferenced
    {
        private String orderId;
        private CardDetails cardDetails;

        public String getOrderId ()
        {
            return orderId;
        }

        public void setOrderId (String orderId)
        {
            this.orderId = orderId;
        }

        public CardDetails getCardDetails ()
        {
            return cardDetails;
        }

        public void setCardDetails (CardDetails cardDetails)
        {
            this.cardDetails = cardDetails;
        }
    }
}
