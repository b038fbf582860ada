package com.payu.custombrowser.bean;

import com.payu.custombrowser.PayUCustomBrowserCallback;
import com.payu.custombrowser.util.PaymentOption;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the payment SDK's shared state (billing SDK not available here): the registered
 * callback and the set of payment options reported available.
 */
public enum b {
    SINGLETON;

    private PayUCustomBrowserCallback payuCustomBrowserCallback;

    private final EnumSet<PaymentOption> paymentOptions = EnumSet.noneOf(PaymentOption.class);

    public PayUCustomBrowserCallback getPayuCustomBrowserCallback() {
        return payuCustomBrowserCallback;
    }

    public void setPayuCustomBrowserCallback(PayUCustomBrowserCallback payuCustomBrowserCallback) {
        this.payuCustomBrowserCallback = payuCustomBrowserCallback;
    }

    /** Adds the option to the available set; null is ignored. */
    public synchronized void setPaymentOption(PaymentOption paymentOption) {
        if (paymentOption != null) paymentOptions.add(paymentOption);
    }

    /** Removes the option from the available set; null is ignored. */
    public synchronized void removePaymentOption(PaymentOption paymentOption) {
        if (paymentOption != null) paymentOptions.remove(paymentOption);
    }

    /** A copy of the options reported available. */
    public synchronized Set<PaymentOption> getPaymentOptions() {
        return EnumSet.copyOf(paymentOptions);
    }
}
