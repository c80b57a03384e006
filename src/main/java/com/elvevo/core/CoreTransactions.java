package com.elvevo.core;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A page of the transaction list.
 */
public class CoreTransactions
{
    private final int page;
    private final ArrayList<CoreTransactionSummary> transactions;

    public CoreTransactions (int page, ArrayList<CoreTransactionSummary> transactions)
    {
        this.page = page;
        this.transactions = transactions;
    }

    /**
     * @return this page as JSON text
     */
    public String getAsJsonObject ()
    {
        return new Gson ().toJson (this);
    }
}
