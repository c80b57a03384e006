package com.elvevo.core.common.enums;

/**
 * Transaction state used to filter the transaction list.
 */
public enum CoreTransactionState
{
    OPEN, CLOSED, ALL
}
