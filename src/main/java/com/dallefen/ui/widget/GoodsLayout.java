/*
 * A LinearLayout that inflates item_small_goods_layout into itself and exposes the picture, name,
 * price and image-container views so callers can fill them in directly. Every constructor runs
 * init, so the getters return the inflated views whether the layout is built in code or from XML.
 */
package com.dallefen.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dallefen.R;

public class GoodsLayout extends LinearLayout {

    private AppCompatImageView ivGoodsPic;
    private AppCompatTextView tvGoods;
    private AppCompatTextView tvGoodsPrice;

    private View imageContainer;

    public GoodsLayout(Context context) {
        super(context);
        init(context);
    }

    public GoodsLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GoodsLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true makes this layout the parent of the inflated content, which is why
        // findViewById on this finds the children. A missing id makes the matching getter return
        // null.
        LayoutInflater.from(context).inflate(R.layout.item_small_goods_layout, this, true);
        ivGoodsPic = findViewById(R.id.ivGoodsPic);
        tvGoods = findViewById(R.id.tvGoods);
        tvGoodsPrice = findViewById(R.id.tvGoodsPrice);
        imageContainer = findViewById(R.id.imageContainer);
    }

    public AppCompatImageView getIvGoodsPic() {
        return ivGoodsPic;
    }

    public AppCompatTextView getTvGoods() {
        return tvGoods;
    }

    public AppCompatTextView getTvGoodsPrice() {
        return tvGoodsPrice;
    }

    public View getImageContainer() {
        return imageContainer;
    }
}
