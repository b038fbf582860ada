package com.payu.custombrowser.bean;

import com.payu.custombrowser.util.PaymentOption;

/**
 * Stand-in for the payment SDK's availability result (billing SDK not available here): which
 * payment option, whether it is available, and the message that came with the answer.
 */
public class CustomBrowserResultData {

    private PaymentOption paymentOption;

    private boolean paymentOptionAvailable;

    private String errorMessage;

    public PaymentOption getPaymentOption() {
        return paymentOption;
    }

    public void setPaymentOption(PaymentOption paymentOption) {
        this.paymentOption = paymentOption;
    }

    public boolean isPaymentOptionAvailable() {
        return paymentOptionAvailable;
    }

    public void setPaymentOptionAvailable(boolean paymentOptionAvailable) {
        this.paymentOptionAvailable = paymentOptionAvailable;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
