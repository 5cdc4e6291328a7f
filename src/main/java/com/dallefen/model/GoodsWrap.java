/*
 * Immutable holder that pairs one piece of data with a row type string, so one list can hold rows
 * of different data types told apart by the type string.
 */
package com.dallefen.model;

/**
 * 首页列表的一行：数据及行类型（banner、three、big）
 */
public class GoodsWrap<T> {
    private T data;
    private String type;

    public GoodsWrap(T data, String type) {
        this.data = data;
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public String getType() {
        return type;
    }
}
