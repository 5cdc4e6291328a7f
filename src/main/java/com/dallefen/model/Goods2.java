/*
 * Read-only title, name, image and link for one recommended item. Unlike Goods it has a title and
 * no price, and HomePageDataResp.Data lists it under recommend.
 */
package com.dallefen.model;

/**
 * 首页推荐的大图商品
 */
public class Goods2 {
    private String title;
    private String goodsName;
    private String image;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
