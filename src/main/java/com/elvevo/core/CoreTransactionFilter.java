/*
 * Holds the criteria for one transaction list request in mutable fields, each null until it is
 * set. AndroidTerminal.getTransactions passes the filter with the page number to
 * RestConnector.requestTransactionList on a worker thread. The two dates are kept as strings and
 * are never parsed or checked here.
 */
package com.elvevo.core;

import com.elvevo.core.common.enums.CoreTransactionState;

/**
 * Filters the transaction list: page size, state and dates (dd-MM-yyyy:HH:mm:ss:SSS).
 */
public class CoreTransactionFilter
{
    private Integer resultsPerPage;
    private String startDate;
    private String endDate;
    private CoreTransactionState state;

    public Integer getResultsPerPage ()
    {
        return resultsPerPage;
    }

    public void setResultsPerPage (Integer resultsPerPage)
    {
        this.resultsPerPage = resultsPerPage;
    }

    public String getStartDate ()
    {
        return startDate;
    }

    public void setStartDate (String startDate)
    {
        this.startDate = startDate;
    }

    public String getEndDate ()
    {
        return endDate;
    }

    public void setEndDate (String endDate)
    {
        this.endDate = endDate;
    }

    public CoreTransactionState getState ()
    {
        return state;
    }

    public void setState (CoreTransactionState state)
    {
        this.state = state;
    }
}
