/*
 * Holds a single url string with only a getter; ShareModel reuses it unchanged.
 */
package com.dallefen.model;

/**
 * 网页传入的商品详情地址
 */
public class Url {
    private String url;

    public String getUrl() {
        return url;
    }
}
