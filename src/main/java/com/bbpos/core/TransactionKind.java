/*
 * Transaction kinds, from goods and services through refund, void and reversal.
 */
package com.bbpos.core;

public enum TransactionKind {
	GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
}
