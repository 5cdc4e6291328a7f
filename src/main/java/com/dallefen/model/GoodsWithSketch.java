package com.dallefen.model;

/**
 * 商品列表及搜索结果中带简介的商品
 */
public class GoodsWithSketch {
    private String goodsName;
    private String price;
    private String sketch;
    private String image;
    private String url;

    public String getGoodsName() {
        return goodsName;
    }

    public String getPrice() {
        return price;
    }

    public String getSketch() {
        return sketch;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
