/*
 * Adds a short sketch text to the Goods fields; MoreGoodsResp pages hold these.
 */
package com.dallefen.model;

/**
 * 商品列表及搜索结果中带简介的商品
 */
public class GoodsWithSketch extends Goods {
    private String sketch;

    public String getSketch() {
        return sketch;
    }
}
