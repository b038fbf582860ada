/*
 * Drives UPI payments through a UpiWrapper loaded at run time. The three public a(...) overloads
 * look up checkForPaymentAvailability, makePayment or verifyVpa by name and invoke it, and the
 * wrapper answers later by calling upiWrapperHandler, which dispatches on the callback's method
 * name. Results go to the field a, which is refreshed from the bean singleton's callback at the
 * start of each public call, and payment events are also sent to PayUAnalytics. The make-payment
 * overload is the only place that stores the state the handler's logging needs. Exceptions inside
 * the public methods are caught and printed, so callers get no failure signal.
 */
package com.payu.custombrowser.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.payu.custombrowser.PackageListDialogFragment;
import com.payu.custombrowser.bean.CustomBrowserConfig;
import com.payu.custombrowser.bean.CustomBrowserResultData;
import com.payu.custombrowser.util.PaymentOption;
import com.payu.custombrowser.util.c;
import com.payu.custombrowser.util.e;
import com.payu.payuanalytics.analytics.PayUAnalytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Bridges to com.payu.upisdk.UpiWrapper through reflection only, so this class compiles and loads
 * without that SDK on the classpath. When the SDK is absent, loadUpiWrapper() logs the error and
 * upiWrapper stays null.
 */
public class b extends a {

    /**
     * customBrowserConfig, activity, cbUtil and payUAnalytics are written only by the make-payment
     * overload and are read by the handler's analytics branches.
     */
    private CustomBrowserConfig customBrowserConfig;

    private Activity activity;

    private c cbUtil;

    private PayUAnalytics payUAnalytics;

    /**
     * Typed Object because UpiWrapper is known only at run time; it is set by loadUpiWrapper and
     * reused by the make-payment and verifyVpa overloads.
     */
    private Object upiWrapper;

    /**
     * Holds only the Method most recently looked up by the make-payment or verifyVpa overload,
     * just before it is invoked.
     */
    private Method upiWrapperMethod;

    /**
     * Each call re-runs loadUpiWrapper(), so every availability check builds a new wrapper and
     * replaces upiWrapper.
     */
    public void a(Context context, String key, String email, String hash, String paymentId) {
        e.a("paymentType " + paymentId);
        // The field a is replaced only when the singleton has a callback, so an earlier value
        // survives when the singleton returns null.
        if (com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback() != null)
            a = com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback();


        try {
            loadUpiWrapper();
            // getMethod needs a public method with exactly these five parameter types. If loading
            // failed and upiWrapper is still null, getClass throws NullPointerException, which the
            // catch below absorbs.
            Method method = upiWrapper.getClass().getMethod("checkForPaymentAvailability", Context.class, String.class, String.class, String.class, String.class);
            // Arguments go out in the wrapper's order, not this method's: key, hash, paymentId,
            // email. So hash moves ahead of paymentId and email moves to the end.
            method.invoke(upiWrapper, context, key, hash,paymentId,email);

        } catch (Exception ex) {
            e.a("Class Name: " + this.getClass().getCanonicalName() + " Exception catch " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * The payment result arrives only through the handler callbacks; this method returns nothing
     * and swallows exceptions.
     */
    public void a(Activity activity, CustomBrowserConfig payuConfig) {
        try {
            e.a("Class Name: " + this.getClass().getCanonicalName() + "Make Payment params " + payuConfig.getPayuPostData() + " - -- -  " + payuConfig.getIsPhonePeUserCacheEnabled() + " - --  " + payuConfig.getPaymentType());
            if (com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback() != null)
                a = com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback();

            // Unlike the availability check, this reuses an existing wrapper, so successive
            // payments share one wrapper and one handler.
            if (upiWrapper == null) {
                loadUpiWrapper();
            }

            // These four fields are stored before makePayment is invoked, so callbacks the wrapper
            // fires during or after the call can log analytics.
            this.activity = activity;
            cbUtil = new c();
            this.customBrowserConfig = payuConfig;
            payUAnalytics = PayUAnalytics.getInstance(activity.getApplicationContext(), "local_cache_analytics");

            // The signature is declared with boxed Boolean and Integer types. getMethod matches
            // declared types exactly, so a wrapper that declares primitive boolean or int would
            // raise NoSuchMethodException here.
            upiWrapperMethod = upiWrapper.getClass().getMethod("makePayment", Activity.class, String.class, Boolean.class, String.class, Integer.class,Integer.class, View.class, String.class);

            // The cache flag is inverted into a Boolean: a config value of 0 sends true, and any
            // other value, such as 1, sends false.
            upiWrapperMethod.invoke(upiWrapper, activity, payuConfig.getPayuPostData(), payuConfig.getIsPhonePeUserCacheEnabled() == 0,
                    payuConfig.getPaymentType(),
                    payuConfig.getMerchantResponseTimeout(),
                    payuConfig.getGmsProviderUpdatedStatus(),
                    payuConfig.getProgressDialogCustomView(),
                    payuConfig.getPostURL());
        } catch (Exception ex) {
            e.a("Class Name: " + this.getClass().getCanonicalName() + "Exception make payment " + ex.getMessage());
            e.a("Class Name: " + this.getClass().getCanonicalName() + "Cause make payment " + ex.getCause());
            ex.printStackTrace();
        }
    }

    /**
     * Sends the hash to the wrapper's verifyVpa. The result comes back asynchronously through
     * upiWrapperHandler, not as a return value.
     */
    public void a(String hash) {
        try {
            e.a("Class Name: " + this.getClass().getCanonicalName() + "verifyVpa called with Hash" +hash );
            if (com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback() != null)
                a = com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback();
            if (upiWrapper == null)
                loadUpiWrapper();
            // Expects a public verifyVpa(String) on the wrapper; a wrapper created earlier by
            // either of the other overloads is reused.
            upiWrapperMethod = upiWrapper.getClass().getMethod("verifyVpa", String.class);
            upiWrapperMethod.invoke(upiWrapper,hash);
        } catch (Exception ex) {
            e.a("Class Name: " + this.getClass().getCanonicalName() + "Exception make payment " + ex.getMessage());
            e.a("Class Name: " + this.getClass().getCanonicalName() + "Cause make payment " + ex.getCause());
            ex.printStackTrace();
        }
    }

    /**
     * Receives every wrapper callback by name, compared ignoring case, and reads args by position,
     * so each branch depends on the argument order and types the wrapper uses for that callback.
     * It returns null for every call.
     */
    private InvocationHandler upiWrapperHandler = new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The analytics log runs only after a(Activity, CustomBrowserConfig) has set
            // customBrowserConfig, activity, cbUtil and payUAnalytics. Before that,
            // customBrowserConfig is null and logging is skipped.
            if (method.getName().equalsIgnoreCase("onPaymentOptionSuccess")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "   Success cb UpiWrapper " + args[0]);
                if (customBrowserConfig != null)
                    payUAnalytics.log(c.a(activity.getApplicationContext(), "trxn_status", "success_transaction", null, cbUtil.a(customBrowserConfig.getPayuPostData(), "key"), cbUtil.a(customBrowserConfig.getPayuPostData(), "txnId"), null));
                if (a != null)
                    a.onPaymentSuccess("" + args[0], null);
            } else if (method.getName().equalsIgnoreCase("onPaymentOptionFailure")) {
                e.a("Failure cb Upiwrapper " + args[0]);
                if (customBrowserConfig != null)
                    payUAnalytics.log(c.a(activity.getApplicationContext(), "trxn_status", "failure_transaction", null, cbUtil.a(customBrowserConfig.getPayuPostData(), "key"), cbUtil.a(customBrowserConfig.getPayuPostData(), "txnId"), null));
                e.a("Class Name: " + this.getClass().getCanonicalName() + "CbListener " + a);
                if (a != null)
                    a.onPaymentFailure("" + args[0], null);
            } else if (method.getName().equalsIgnoreCase("onUpiErrorReceived")) {
                e.a("Failure cb Upiwrapper " + args[0]);
                if (customBrowserConfig != null)
                    payUAnalytics.log(c.a(activity.getApplicationContext(), "trxn_status", "failure_transaction", null, cbUtil.a(customBrowserConfig.getPayuPostData(), "key"), cbUtil.a(customBrowserConfig.getPayuPostData(), "txnId"), null));
                e.a("Class Name: " + this.getClass().getCanonicalName() + "CbListener " + a);
                // args[0] is cast to Integer and args[1] is turned into text, so a null second
                // argument arrives as "null".
                if (a != null)
                    a.onCBErrorReceived((Integer) args[0], "" + args[1]);
            } else if (method.getName().equalsIgnoreCase("onPaymentOptionInitialisationSuccess")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "Payment Option cbInit Success");
                CustomBrowserResultData customBrowserResultData = new CustomBrowserResultData();
                customBrowserResultData.setPaymentOption(PaymentOption.PHONEPE);
                e.a("Class Name: " + this.getClass().getCanonicalName() + "paymentoptioninitsuccess  type>> " + customBrowserResultData.getPaymentOption());
                customBrowserResultData.setPaymentOptionAvailable(true);
                if (a != null)
                    a.isPaymentOptionAvailable(customBrowserResultData);
            } else if (method.getName().equalsIgnoreCase("isPaymentOptionAvailable")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "Payment Option isPaymentOptionAvailable cb");
                CustomBrowserResultData customBrowserResultData = new CustomBrowserResultData();
                e.a("Class Name: " + this.getClass().getCanonicalName() + "paymentoption available cb type>> " + args[1] + (boolean) args[0]);
                // Exact, case-sensitive matches map "PPINTENT" to PHONEPE, "SAMPAY" to SAMSUNGPAY
                // and "Tez" to TEZ. Any other name leaves the option as CustomBrowserResultData
                // set it, and that value is still written to the singleton below.
                if (args[1].toString().equals("PPINTENT"))
                    customBrowserResultData.setPaymentOption(PaymentOption.PHONEPE);
                else if (args[1].toString().equals("SAMPAY")) {
                    customBrowserResultData.setPaymentOption(PaymentOption.SAMSUNGPAY);
                } else if (args[1].toString().equals("Tez")){
                    customBrowserResultData.setPaymentOption(PaymentOption.TEZ);
                }


                // args[0] carries availability as a boolean and args[1] the option name, which is
                // also copied into the error message. For example, (true, "Tez") reports TEZ as
                // available with the message "Tez".
                customBrowserResultData.setPaymentOptionAvailable((boolean) args[0]);
                com.payu.custombrowser.bean.b.SINGLETON.setPaymentOption(customBrowserResultData.getPaymentOption());
                customBrowserResultData.setErrorMessage("" + args[1]);
                if (a != null)
                    a.isPaymentOptionAvailable(customBrowserResultData);
            }

            // A separate if-chain from the one above. "onPaymentOptionInitialisationSuccess"
            // matches in both chains; the first delivers isPaymentOptionAvailable, this one only
            // records the option in the singleton.
            if (method.getName().equalsIgnoreCase("onPaymentFailure")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "onPayment Failure UpiWrapper Cb " + args[0]);
                if (customBrowserConfig != null)
                    payUAnalytics.log(c.a(activity.getApplicationContext(), "trxn_status", "failure_transaction", null, cbUtil.a(customBrowserConfig.getPayuPostData(), "key"), cbUtil.a(customBrowserConfig.getPayuPostData(), "txnId"), null));

                // This branch calls the singleton's callback directly instead of the field a and
                // forwards both arguments as text; "" + null yields "null" when the wrapper sends
                // no second value.
                com.payu.custombrowser.bean.b.SINGLETON.getPayuCustomBrowserCallback().onPaymentFailure("" + args[0], "" + args[1]);
            }

            if (method.getName().equalsIgnoreCase("onPaymentSuccess")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "onPayment Success UpiWrapper Cb " + args[0]);

                if (customBrowserConfig != null)
                    payUAnalytics.log(c.a(activity.getApplicationContext(), "trxn_status", "success_transaction", null, cbUtil.a(customBrowserConfig.getPayuPostData(), "key"), cbUtil.a(customBrowserConfig.getPayuPostData(), "txnId"), null));

                a.onPaymentSuccess("" + args[0], "" + args[1]);
            } else if (method.getName().equalsIgnoreCase("onPaymentTerminate")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "onPaymentTerminate UpiWrapper Cb ");

                // Here the callback runs before the analytics log, the reverse of the order in the
                // other branches.
                a.onPaymentTerminate();

                if (customBrowserConfig != null)
                    payUAnalytics.log(c.a(activity.getApplicationContext(), "trxn_status", "failure_transaction", null, cbUtil.a(customBrowserConfig.getPayuPostData(), "key"), cbUtil.a(customBrowserConfig.getPayuPostData(), "txnId"), null));

            } else if (method.getName().equalsIgnoreCase("onPaymentOptionInitialisationSuccess")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "PAYMENT_OPTION_INIT_SUCCESS");
                CustomBrowserResultData customBrowserResultData = new CustomBrowserResultData();
                customBrowserResultData.setPaymentOption(PaymentOption.PHONEPE);
                customBrowserResultData.setPaymentOptionAvailable(true);
                com.payu.custombrowser.bean.b.SINGLETON.setPaymentOption(PaymentOption.PHONEPE);
            } else if (method.getName().equalsIgnoreCase("onPaymentOptionInitialisationFailure")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "PAYMENT_OPTION_INIT_FAILURE type>> " + args[1]);
                CustomBrowserResultData customBrowserResultData = new CustomBrowserResultData();
                // The description is lowercased and checked for "tez", then "ppintent", then
                // "sampay". For example, "PPINTENT not found" becomes "ppintent not found" and
                // selects PHONEPE. With no match or a null description, removePaymentOption
                // receives the default option.
                if (args[1] != null) {
                    String desc = (String) args[1];
                    e.a("Check description " + desc.toLowerCase());
                    if (desc.toLowerCase().contains("tez")) {
                        customBrowserResultData.setPaymentOption(PaymentOption.TEZ);
                    } else if (desc.toLowerCase().contains("ppintent")) {
                        customBrowserResultData.setPaymentOption(PaymentOption.PHONEPE);
                    } else if (desc.toLowerCase().contains("sampay")) {
                        customBrowserResultData.setPaymentOption(PaymentOption.SAMSUNGPAY);
                    }
                }
                // removePaymentOption runs before the callback, so the singleton no longer lists
                // the option when isPaymentOptionAvailable reports it as unavailable.
                com.payu.custombrowser.bean.b.SINGLETON.removePaymentOption(customBrowserResultData.getPaymentOption());
                customBrowserResultData.setPaymentOptionAvailable(false);
                customBrowserResultData.setErrorMessage("" + args[1]);
                a.isPaymentOptionAvailable(customBrowserResultData);
            } else if (method.getName().equalsIgnoreCase("onVpaEntered")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "Check Validilty upiwrapper cb");
                // A new dialog fragment is created on each call and passed, together with the
                // entered text, to the callback.
                PackageListDialogFragment packageListDialogFragment = new PackageListDialogFragment();

                a.onVpaEntered("" + args[0], packageListDialogFragment);
            } else if (method.getName().equalsIgnoreCase("onBackApprove")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "On Back Approve");
                if (customBrowserConfig != null)
                    payUAnalytics.log(c.a(activity.getApplicationContext(), "user_input", "back_button_ok", null, cbUtil.a(customBrowserConfig.getPayuPostData(), "key"), cbUtil.a(customBrowserConfig.getPayuPostData(), "txnId"), null));
                a.onBackApprove();
            } else if (method.getName().equalsIgnoreCase("onBackDismiss")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "On Back Dismiss");
                if (customBrowserConfig != null)
                    payUAnalytics.log(c.a(activity.getApplicationContext(), "user_input", "back_button_cancel", null, cbUtil.a(customBrowserConfig.getPayuPostData(), "key"), cbUtil.a(customBrowserConfig.getPayuPostData(), "txnId"), null));
                a.onBackDismiss();
            } else if (method.getName().equalsIgnoreCase("onBackButton")) {
                e.a("Class Name: " + this.getClass().getCanonicalName() + "On Back Button");
                // args[0] must be an AlertDialog.Builder; any other type makes this cast throw
                // ClassCastException back into the wrapper.
                a.onBackButton((AlertDialog.Builder) args[0]);
            }
            return null;
        }
    };

    /**
     * Loads UpiWrapper with this class's class loader and calls its InvocationHandler constructor.
     * setAccessible also allows a non-public constructor. On failure, upiWrapper keeps its previous
     * value.
     */
    private void loadUpiWrapper() {
        try {
            // Resolved through b's own class loader, so UpiWrapper must be reachable from that
            // loader; the raw Class type is used because the class is unknown at compile time.
            Class upiWrapperClass = b.class.getClassLoader().loadClass("com.payu.upisdk.UpiWrapper");
            // The wrapper must declare a constructor that takes exactly one InvocationHandler;
            // upiWrapperHandler is passed so that the wrapper's callbacks land in the handler
            // above.
            Constructor<?> cons = upiWrapperClass.getDeclaredConstructor(InvocationHandler.class);
            cons.setAccessible(true);
            upiWrapper = cons.newInstance(upiWrapperHandler);
            e.a("Class Name: " + this.getClass().getCanonicalName() + "UpiWrapper Initiated");
        } catch (Exception ex) {
            e.a("Class Name: " + this.getClass().getCanonicalName() + "Exception " + ex.getMessage());
            ex.printStackTrace();
        }
    }
}
