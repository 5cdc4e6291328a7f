/*
 * Home page response with three lists under data: banner images, titled GoodsBox groups and
 * recommended Goods2 items. Nothing initializes them, so any list the JSON leaves out stays null.
 */
package com.dallefen.model.resp;

import com.dallefen.model.Banner;
import com.dallefen.model.Goods2;
import com.dallefen.model.GoodsBox;
import com.dallefen.model.base.BaseResponse;

import java.util.List;

/**
 * 首页数据
 */
public class HomePageDataResp extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Banner> banner;
        private List<GoodsBox> list;
        private List<Goods2> recommend;

        public List<Banner> getBanner() {
            return banner;
        }

        public List<GoodsBox> getList() {
            return list;
        }

        public List<Goods2> getRecommend() {
            return recommend;
        }
    }
}
