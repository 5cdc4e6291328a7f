/*
 * Read-only name, price, image and link for one goods item. The price stays a string, and
 * GoodsWithSketch extends this class for list results.
 */
package com.dallefen.model;

/**
 * 首页分类栏中的商品
 */
public class Goods {
    private String goodsName;
    private String price;
    private String image;
    private String url;

    public String getGoodsName() {
        return goodsName;
    }

    public String getPrice() {
        return price;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
