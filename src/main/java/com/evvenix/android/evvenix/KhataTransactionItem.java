/*
 * Holds one khata transaction as five text fields that Gson fills from the JSON keys named in each
 * SerializedName; with no setters, values enter only through that parsing, and a key missing from
 * the response leaves its field null.
 */
package com.evvenix.android.evvenix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One khata transaction row, filled by Gson from the transaction response; amounts stay text.
 */
public class KhataTransactionItem {
    @SerializedName("date")
    @Expose
    private String date;
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("purchase")
    @Expose
    private String purchase;
    @SerializedName("payment")
    @Expose
    private String payment;

    public String getDate() {
        return date;
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getPurchase() {
        return purchase;
    }

    public String getPayment() {
        return payment;
    }
}
