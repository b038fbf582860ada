package com.payumoney.sdkui.ui.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the payment-gateway SDK's error result (billing SDK not available here): an error
 * carrying the gateway's response text.
 */
public class ResultModel implements Parcelable {

    public static final class PaymentError {

        private final String transactionResponse;

        public PaymentError(String transactionResponse) {
            this.transactionResponse = transactionResponse;
        }

        public String getTransactionResponse() {
            return transactionResponse;
        }
    }

    private final PaymentError error;

    public ResultModel(PaymentError error) {
        this.error = error;
    }

    public PaymentError getError() {
        return error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(error == null ? 0 : 1);
        if (error != null) dest.writeString(error.getTransactionResponse());
    }

    public static final Creator<ResultModel> CREATOR = new Creator<ResultModel>() {
        @Override
        public ResultModel createFromParcel(Parcel in) {
            return new ResultModel(in.readInt() == 0 ? null : new PaymentError(in.readString()));
        }

        @Override
        public ResultModel[] newArray(int size) {
            return new ResultModel[size];
        }
    };
}
