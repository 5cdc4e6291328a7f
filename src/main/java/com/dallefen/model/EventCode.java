/*
 * Wraps one integer code that is fixed at construction and cannot change afterwards.
 */
package com.dallefen.model;

/**
 * 通知其他页面的事件码
 */
public class EventCode {
    private int code;

    public EventCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
