/*
 * Shows a plain RecyclerView list of GoodsWithSketch items, all in one row layout with name,
 * price, a short sketch text and an image. onCreate always inflates that single layout and onBind
 * fills it field by field. No click handling is wired here.
 */
package com.dallefen.ui.adapter.base;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.dallefen.R;
import com.dallefen.model.GoodsWithSketch;

public class MoreGoodsAdapter extends BaseAdapter<GoodsWithSketch> {
    public MoreGoodsAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_more_goods_layout, parent, false);
        return new Vh(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder holder, int position, GoodsWithSketch goods) {
        Vh vh = (Vh) holder;
        vh.tvGoods.setText(goods.getGoodsName());
        // Uses the same price format as the goods feed, so 9.9 becomes "¥ 9.9".
        vh.tvPrice.setText(String.format("¥ %s", goods.getPrice()));
        vh.tvTips.setText(goods.getSketch());
        // Loads straight into the ImageView with Glide's default target, so the layout's own scale
        // type applies to both the placeholder and the image.
        Glide.with(context).load(goods.getImage()).placeholder(R.mipmap.icon_no_photo).into(vh.ivGoodsPic);
    }


    private static class Vh extends ViewHolder {
        private AppCompatTextView tvGoods;
        private AppCompatTextView tvTips;
        private AppCompatTextView tvPrice;
        private AppCompatImageView ivGoodsPic;

        public Vh(View itemView) {
            super(itemView);
            ivGoodsPic = findView(R.id.ivGoodsPic);
            tvGoods = findView(R.id.tvGoods);
            tvTips = findView(R.id.tvTips);
            tvPrice = findView(R.id.tvPrice);
        }
    }
}
