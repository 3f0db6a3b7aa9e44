/*
 * Single answer channel for billing commands: a response code, plus the command's data when it has
 * any.
 */
package com.calrilin.billing;

/**
 * Implemented by the Unity script: every BillingManager command answers through it with a
 * BillingClient.BillingResponse code and the command's data, or null.
 */
public interface UnityCallback
{
    void onResult(int resultCode, Object data);
}
