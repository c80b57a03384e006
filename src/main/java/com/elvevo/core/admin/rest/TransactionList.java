/*
 * Holds the gateway's list of transaction summaries; the parser turns that list into the SDK's
 * summaries through a JSON tree, so each field reaches the SDK only under a matching JSON name.
 */
package com.elvevo.core.admin.rest;

import com.elvevo.core.common.enums.CoreTransactionState;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A page of the terminal's transactions, newest first.
 */
public class TransactionList
{
    /**
     * Starts empty, so a page whose JSON has no such field yields an empty list, not null.
     */
    private ArrayList<TransactionSummary> transactionSummary = new ArrayList<TransactionSummary> ();

    public ArrayList<TransactionSummary> getTransactionSummary ()
    {
        return transactionSummary;
    }

    /**
     * One transaction: a sale, refund or reversal, OPEN until the day it was made is over, then CLOSED.
     */
    public static class TransactionSummary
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

        /**
         * Gson reads this class without calling this constructor, since the class has no
         * no-argument one.
         */
        public TransactionSummary (String uniqueRef, String orderId, String transactionType, BigDecimal amount, String currency,
                                   String dateTime, CoreTransactionState state, String code, String cardNumber)
        {
            this.uniqueRef = uniqueRef;
            this.orderId = orderId;
            this.transactionType = transactionType;
            this.amount = amount;
            this.currency = currency;
            this.dateTime = dateTime;
            this.state = state;
            this.code = code;
            this.cardNumber = cardNumber;
        }
    }
}
