package com.payu.custombrowser.b;

import com.payu.custombrowser.PayUCustomBrowserCallback;

/**
 * Stand-in for the payment SDK's base class of the UPI bridge b (billing SDK not available here):
 * holds the callback that b reports to.
 */
public class a {

    protected PayUCustomBrowserCallback a;
}
