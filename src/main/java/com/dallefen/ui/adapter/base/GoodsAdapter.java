/*
 * Renders a mixed RecyclerView feed of goods sections, where each GoodsWrap item's type string
 * picks one of three rows: a banner carousel, a titled box of up to three goods, or a single large
 * goods card. getItemViewType maps the string to a view type, and onCreate inflates the matching
 * layout and holder. onBind checks the same string again to cast the holder and the wrapped
 * payload. Images load through Glide into MySimpleTarget, and clicks go to one optional
 * OnItemClick listener.
 */
package com.dallefen.ui.adapter.base;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.dallefen.R;
import com.dallefen.model.Goods;
import com.dallefen.model.Goods2;
import com.dallefen.model.GoodsBox;
import com.dallefen.model.GoodsWrap;
import com.dallefen.ui.widget.GoodsLayout;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GoodsAdapter extends BaseAdapter<GoodsWrap<?>> {

    /**
     * View-type ids returned by getItemViewType. onCreate switches on these ids, while onBind
     * picks its cast from the type string, so the two mappings must stay in step.
     */
    private static final int BANNER = 0;
    private static final int THREE = 1;
    private static final int BIG = 2;
    private OnItemClick onItemClick;
    /**
     * Created on the first banner bind and then reused by every later banner row.
     */
    private GlideImageLoader glideImageLoader;

    public GoodsAdapter(Context context) {
        super(context);
    }

    public void setOnItemClick(OnItemClick onItemClick) {
        this.onItemClick = onItemClick;
    }

    @Override
    public int getItemViewType(int position) {
        GoodsWrap<?> goodsWrap = mData.get(position);
        // Any other type, including null, falls through to BIG. Such an item must therefore carry
        // a Goods2 payload, since onBind casts it to one.
        if ("banner".equals(goodsWrap.getType())) {
            return BANNER;
        } else if ("three".equals(goodsWrap.getType())) {
            return THREE;
        } else {
            return BIG;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view;
        if (viewType == BANNER) {
            view = inflater.inflate(R.layout.item_banner_layout, parent, false);
            return new VhBanner(view);
        }

        BaseAdapter.ViewHolder vh;
        if (viewType == THREE) {
            view = inflater.inflate(R.layout.item_three_goods_layout, parent, false);
            vh = new VhThreeGoods(view);
        } else {
            view = inflater.inflate(R.layout.item_big_goods_layout, parent, false);
            vh = new VhBigGoods(view);
        }
        return vh;
    }

    @Override
    public void onBind(RecyclerView.ViewHolder holder, int position, GoodsWrap t) {
        if ("banner".equals(t.getType())) {
            VhBanner vhBanner = (VhBanner) holder;
            // The wrapped data goes to the banner as a raw list. Each element later reaches
            // GlideImageLoader.displayImage as the path Glide loads.
            List data = (List) t.getData();
            vhBanner.banner.setImages(data);
            // The listener is replaced on every bind. The position it reports is the page index
            // inside the banner, not the adapter position.
            vhBanner.banner.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(int position) {
                    if (onItemClick != null) {
                        onItemClick.onBannerClick(position);
                    }
                }
            });
            if (glideImageLoader == null) {
                glideImageLoader = new GlideImageLoader(ImageView.ScaleType.FIT_XY);
            }
            vhBanner.banner.setImageLoader(glideImageLoader);
            vhBanner.banner.start();
        } else if ("three".equals(t.getType())) {
            VhThreeGoods vh = (VhThreeGoods) holder;
            // Three-goods rows carry a GoodsBox. Its title fills the header, its goods list fills
            // the slots, and "more" hands the whole box to onClickMore.
            final GoodsBox box = (GoodsBox) getData(position).getData();
            vh.tvClassName.setText(box.getTitle());
            final List<Goods> info = box.getInfo();
            vh.tvMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClick != null) {
                        onItemClick.onClickMore(box);
                    }
                }
            });
            vh.setGoodsInfo(onItemClick, info,context);
        } else {
            VhBigGoods vh = (VhBigGoods) holder;
            // Big rows carry a single Goods2, whose image is stretched with FIT_XY and whose view
            // bounds are adjusted once it loads.
            final Goods2 goods = (Goods2) getData(position).getData();
            vh.tvGoods.setText(goods.getTitle());
            vh.tvGoodsDesc.setText(goods.getGoodsName());
            Glide.with(context).load(goods.getImage())
                    .placeholder(R.mipmap.icon_no_photo)
                    .into(new MySimpleTarget(vh.ivGoodsPic, ImageView.ScaleType.FIT_XY));

            // A tap anywhere on the card reports the Goods2 through onClickGoods.
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClick != null) {
                        onItemClick.onClickGoods(goods);
                    }
                }
            });
        }
    }


    private static class VhBanner extends ViewHolder {
        private Banner banner;

        public VhBanner(View itemView) {
            super(itemView);
            banner = findView(R.id.banner);
        }
    }

    private static class VhThreeGoods extends ViewHolder {
        private AppCompatTextView tvClassName;
        private AppCompatTextView tvMore;
        /**
         * The three slots in the order gl1, gl2, gl3; setGoodsInfo indexes them 0 to 2.
         */
        private List<GoodsLayout> goodsLayouts;

        public VhThreeGoods(View itemView) {
            super(itemView);
            goodsLayouts = new ArrayList<>();
            tvClassName = findView(R.id.tvClassName);
            tvMore = findView(R.id.tvMore);
            goodsLayouts.add(findView(R.id.gl1));
            goodsLayouts.add(findView(R.id.gl2));
            goodsLayouts.add(findView(R.id.gl3));
        }

        /**
         * Fills each of the three slots from the goods entry at the same index, treating a null
         * list as empty. Goods past the third are ignored, and unused slots become INVISIBLE,
         * which keeps their space. For example, two goods fill gl1 and gl2 and hide gl3. Because
         * every slot is set again on each bind, a recycled holder hides old goods instead of
         * showing them.
         */
        public void setGoodsInfo( final OnItemClick onItemClick, List<Goods> info,final Context context) {
            if (info == null) {
                info = new ArrayList<>();
            }

            final int limit = 3;
            for (int i = 0; i < limit; i++) {
                GoodsLayout gl = goodsLayouts.get(i);
                if (i < info.size()) {
                    final Goods goods = info.get(i);
                    gl.setVisibility(View.VISIBLE);
                    gl.getTvGoods().setText(goods.getGoodsName());
                    // Puts a yuan sign and a space before the price value; a price of 12.5 shows
                    // as "¥ 12.5".
                    String price = String.format("¥ %s", goods.getPrice());
                    gl.getTvGoodsPrice().setText(price);
                    Glide.with(context).load(goods.getImage())
                            .placeholder(R.mipmap.icon_no_photo)
                            .into(new MySimpleTarget(gl.getIvGoodsPic(), ImageView.ScaleType.CENTER_CROP, false));
                    gl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onItemClick != null) {
                                onItemClick.onClickGoods(goods);
                            }
                        }
                    });
                } else {
                    gl.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private static class VhBigGoods extends ViewHolder {
        private AppCompatTextView tvGoods;
        private AppCompatTextView tvGoodsDesc;
        private AppCompatImageView ivGoodsPic;

        public VhBigGoods(View itemView) {
            super(itemView);
            tvGoods = findView(R.id.tvGoods);
            tvGoodsDesc = findView(R.id.tvGoodsDesc);
            ivGoodsPic = findView(R.id.ivGoodsPic);

        }
    }

    /**
     * Banner image loader: loads each path with the shared placeholder into a MySimpleTarget,
     * using the scale type fixed at construction (FIT_XY for the banner).
     */
    public class GlideImageLoader extends ImageLoader {
        private ImageView.ScaleType scaleType;

        public GlideImageLoader(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
        }

        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            Glide.with(context).load(path)
                    .placeholder(R.mipmap.icon_no_photo)
                    .into(new MySimpleTarget(imageView, scaleType));
        }
    }

    // 绑定到ImageView：复用时取消旧请求，加载中显示占位图
    private static class MySimpleTarget extends GlideDrawableImageViewTarget {
        private ImageView.ScaleType scaleType;
        /**
         * True unless the three-argument constructor passes false. A false value leaves the view's
         * current setting in place rather than switching it off.
         */
        private boolean adjustViewBounds = true;

        public MySimpleTarget(ImageView imageView, ImageView.ScaleType scaleType) {
            super(imageView);
            this.scaleType = scaleType;
        }

        public MySimpleTarget(ImageView imageView, ImageView.ScaleType scaleType, boolean adjustViewBounds) {
            super(imageView);
            this.scaleType = scaleType;
            this.adjustViewBounds = adjustViewBounds;
        }

        @Override
        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
            view.setScaleType(scaleType);
            if (adjustViewBounds) {
                view.setAdjustViewBounds(true);
            }
            view.setImageDrawable(resource);
        }
    }

    /**
     * Callbacks for the three row kinds. onClickGoods takes Object because it receives a Goods
     * from three-goods rows and a Goods2 from big rows.
     */
    public interface OnItemClick {


        void onBannerClick(int position);

        void onClickMore(GoodsBox box);

        void onClickGoods(Object goods);

    }

}
