/*
 * Holds one transaction of a list page. Only four of its nine fields have getters, but
 * CoreTransactions serialises all nine through Gson, which reads fields directly and leaves null
 * ones out.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreTransactionState;

import java.math.BigDecimal;

/**
 * One transaction of the transaction list.
 */
public class CoreTransactionSummary
{
    private String uniqueRef;
    private String orderId;
    private String transactionType;
    private BigDecimal amount;
    private String currency;
    private String dateTime;
    private CoreTransactionState state;
    private String code;
    private String cardNumber;

    public String getUniqueRef ()
    {
        return uniqueRef;
    }

    public String getTransactionType ()
    {
        return transactionType;
    }

    public BigDecimal getAmount ()
    {
        return amount;
    }

    public CoreTransactionState getState ()
    {
        return state;
    }
}
