/*
 * One page of goods, shared by Api.getGoodsList and Api.searchGoods. page and totalPage are ints
 * here although the request sends page as a string, and both stay 0 if the JSON leaves them out.
 */
package com.dallefen.model.resp;

import com.dallefen.model.GoodsWithSketch;
import com.dallefen.model.base.BaseResponse;

import java.util.List;

/**
 * 分页商品列表
 */
public class MoreGoodsResp extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int page;
        private int totalPage;
        private List<GoodsWithSketch> list;

        public int getPage() {
            return page;
        }

        public int getTotalPage() {
            return totalPage;
        }

        public List<GoodsWithSketch> getList() {
            return list;
        }
    }
}
