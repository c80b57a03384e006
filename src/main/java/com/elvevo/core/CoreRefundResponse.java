package com.elvevo.core;

/**
 * The gateway's answer to a refund.
 */
public class CoreRefundResponse extends CoreResponse
{
}
