package com.payumoney.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the payment-gateway SDK's payment parameters (billing SDK not available here): a
 * builder that collects the fields of one payment, read by the stand-in PayUmoneyFlowManager.
 */
public final class PayUmoneySdkInitializer {

    private PayUmoneySdkInitializer() {
    }

    public static final class PaymentParam {

        private final Map<String, String> params;

        private PaymentParam(Map<String, String> params) {
            this.params = params;
        }

        public void setMerchantHash(String hash) {
            params.put("hash", hash);
        }

        /** The payment's fields by name (amount, txnid, key, surl, udf1 ...). */
        public Map<String, String> getParams() {
            return Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return "PaymentParam" + params;
        }

        public static final class Builder {

            private final Map<String, String> params = new LinkedHashMap<>();

            private Builder set(String name, String value) {
                params.put(name, value);
                return this;
            }

            public Builder setAmount(String amount) {
                return set("amount", amount);
            }

            public Builder setTxnId(String txnId) {
                return set("txnid", txnId);
            }

            public Builder setPhone(String phone) {
                return set("phone", phone);
            }

            public Builder setProductName(String productName) {
                return set("productinfo", productName);
            }

            public Builder setFirstName(String firstName) {
                return set("firstname", firstName);
            }

            public Builder setEmail(String email) {
                return set("email", email);
            }

            public Builder setsUrl(String sUrl) {
                return set("surl", sUrl);
            }

            public Builder setfUrl(String fUrl) {
                return set("furl", fUrl);
            }

            public Builder setUdf1(String udf) {
                return set("udf1", udf);
            }

            public Builder setUdf2(String udf) {
                return set("udf2", udf);
            }

            public Builder setUdf3(String udf) {
                return set("udf3", udf);
            }

            public Builder setUdf4(String udf) {
                return set("udf4", udf);
            }

            public Builder setUdf5(String udf) {
                return set("udf5", udf);
            }

            public Builder setUdf6(String udf) {
                return set("udf6", udf);
            }

            public Builder setUdf7(String udf) {
                return set("udf7", udf);
            }

            public Builder setUdf8(String udf) {
                return set("udf8", udf);
            }

            public Builder setUdf9(String udf) {
                return set("udf9", udf);
            }

            public Builder setUdf10(String udf) {
                return set("udf10", udf);
            }

            public Builder setIsDebug(boolean isDebug) {
                return set("debug", String.valueOf(isDebug));
            }

            public Builder setKey(String key) {
                return set("key", key);
            }

            public Builder setMerchantId(String merchantId) {
                return set("merchantid", merchantId);
            }

            public PaymentParam build() {
                return new PaymentParam(new LinkedHashMap<>(params));
            }
        }
    }
}
