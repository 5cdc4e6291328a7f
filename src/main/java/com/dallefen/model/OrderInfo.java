/*
 * Mutable order record with an id, a cash amount, a gift amount and a gift, passed between Android
 * components as a Parcelable. The amounts stay strings. The fields are written and read in one
 * fixed order, because a Parcel stores values without names.
 */
package com.dallefen.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 待支付订单，由网页传入
 */
public class OrderInfo implements Parcelable {
    private String orderId;
    private String cashMoney;
    private String giftMoney;
    private String gift;

    public OrderInfo() {
    }

    /**
     * Must read in exactly the order writeToParcel writes: orderId, cashMoney, giftMoney, gift.
     * Swapping two lines would silently swap those values.
     */
    protected OrderInfo(Parcel in) {
        orderId = in.readString();
        cashMoney = in.readString();
        giftMoney = in.readString();
        gift = in.readString();
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCashMoney() {
        return cashMoney;
    }

    public void setCashMoney(String cashMoney) {
        this.cashMoney = cashMoney;
    }

    public String getGiftMoney() {
        return giftMoney;
    }

    public void setGiftMoney(String giftMoney) {
        this.giftMoney = giftMoney;
    }

    public String getGift() {
        return gift;
    }

    public void setGift(String gift) {
        this.gift = gift;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(cashMoney);
        dest.writeString(giftMoney);
        dest.writeString(gift);
    }

    /**
     * Android finds this static field by name when it rebuilds OrderInfo objects from a Parcel.
     */
    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };
}
