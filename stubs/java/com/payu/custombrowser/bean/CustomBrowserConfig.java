/*
 * Keeps payment settings in plain fields with getters and setters; no setter checks its value, and
 * unset fields keep Java's defaults of null or zero.
 */
package com.payu.custombrowser.bean;

import android.view.View;

/**
 * Stand-in for the payment SDK's payment settings (billing SDK not available here): the values
 * the UPI bridge b passes on to the UPI wrapper's makePayment.
 */
public class CustomBrowserConfig {

    private String payuPostData;

    private int isPhonePeUserCacheEnabled;

    private String paymentType;

    private int merchantResponseTimeout;

    private int gmsProviderUpdatedStatus;

    private View progressDialogCustomView;

    private String postURL;

    /** The payment's post data, key=value pairs joined by '&'. */
    public String getPayuPostData() {
        return payuPostData;
    }

    public void setPayuPostData(String payuPostData) {
        this.payuPostData = payuPostData;
    }

    public int getIsPhonePeUserCacheEnabled() {
        return isPhonePeUserCacheEnabled;
    }

    public void setIsPhonePeUserCacheEnabled(int isPhonePeUserCacheEnabled) {
        this.isPhonePeUserCacheEnabled = isPhonePeUserCacheEnabled;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public int getMerchantResponseTimeout() {
        return merchantResponseTimeout;
    }

    public void setMerchantResponseTimeout(int merchantResponseTimeout) {
        this.merchantResponseTimeout = merchantResponseTimeout;
    }

    public int getGmsProviderUpdatedStatus() {
        return gmsProviderUpdatedStatus;
    }

    public void setGmsProviderUpdatedStatus(int gmsProviderUpdatedStatus) {
        this.gmsProviderUpdatedStatus = gmsProviderUpdatedStatus;
    }

    public View getProgressDialogCustomView() {
        return progressDialogCustomView;
    }

    public void setProgressDialogCustomView(View progressDialogCustomView) {
        this.progressDialogCustomView = progressDialogCustomView;
    }

    public String getPostURL() {
        return postURL;
    }

    public void setPostURL(String postURL) {
        this.postURL = postURL;
    }
}
