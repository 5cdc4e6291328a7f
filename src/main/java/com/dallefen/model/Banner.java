/*
 * Has only getters; its values are filled in when the home page response is parsed.
 */
package com.dallefen.model;

/**
 * 首页轮播图：图片地址及点击打开的页面地址
 */
public class Banner {
    private String banner;
    private String url;

    public String getBanner() {
        return banner;
    }

    public String getUrl() {
        return url;
    }
}
