/*
 * Records one payment attempt (order id, pay type, token and a success flag) and can be carried in
 * an Intent as a Parcelable. The two builders set payType to ALIPAY or WXPAY. success starts false
 * and is changed afterwards through setSuccess.
 */
package com.dallefen.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 支付结果，以JSON回传给网页
 */
public class PayResult implements Parcelable {
    public static final String ALIPAY = "alipay";
    public static final String WXPAY = "wxpay";

    private String orderId;
    private String payType;
    private String token;
    private boolean success;

    public PayResult(String orderId, String payType, String token) {
        this.orderId = orderId;
        this.payType = payType;
        this.token = token;
    }

    /**
     * Java evaluates the arguments left to right, so the strings are read as orderId, payType,
     * token, matching writeToParcel. The success byte is read last.
     */
    protected PayResult(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
        success = in.readByte() != 0;
    }

    public static PayResult buildAliPay(String orderId, String token) {
        return new PayResult(orderId, ALIPAY, token);
    }

    public static PayResult buildWxPay(String orderId, String token) {
        return new PayResult(orderId, WXPAY, token);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPayType() {
        return payType;
    }

    public String getToken() {
        return token;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(payType);
        dest.writeString(token);
        // The flag is stored as one byte, 1 for success and 0 otherwise, and the Parcel
        // constructor reads it back with != 0.
        dest.writeByte((byte) (success ? 1 : 0));
    }

    /**
     * Android finds this static field by name when it rebuilds PayResult objects from a Parcel.
     */
    public static final Creator<PayResult> CREATOR = new Creator<PayResult>() {
        @Override
        public PayResult createFromParcel(Parcel in) {
            return new PayResult(in);
        }

        @Override
        public PayResult[] newArray(int size) {
            return new PayResult[size];
        }
    };
}
