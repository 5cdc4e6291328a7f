/*
 * One titled group on the home page, whose info list holds the Goods shown in it;
 * HomePageDataResp.Data carries these groups in its list field.
 */
package com.dallefen.model;

import java.util.List;

/**
 * 首页的一个商品分类栏，id 即查看更多时的商品类型
 */
public class GoodsBox {
    private String id;
    private String title;
    private List<Goods> info;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Goods> getInfo() {
        return info;
    }
}
