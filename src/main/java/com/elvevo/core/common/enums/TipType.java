package com.elvevo.core.common.enums;

/**
 * How a tip is given: a fixed amount or a percentage of the sale.
 */
public enum TipType
{
    FIXED_AMOUNT, PERCENTAGE
}
