/*
 * Holds parsed signed payment data, then the posted payment outcome.
 */
package com.dallefen.model;

public class UpPlayResult {
    public String data;
    public String sign;

    public boolean isSuccess;
    public String orderId;
}
