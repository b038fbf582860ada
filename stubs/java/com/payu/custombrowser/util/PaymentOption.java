package com.payu.custombrowser.util;

/**
 * Stand-in for the payment SDK's list of UPI payment apps (billing SDK not available here).
 */
public enum PaymentOption {
    PHONEPE,
    SAMSUNGPAY,
    TEZ
}
