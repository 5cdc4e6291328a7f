/*
 * Shows the home feed, a banner row followed by goods rows, in one vertical list with
 * pull-to-refresh, loaded from the home-page API. initUIComponent builds the list and creates
 * goodsAdapter, which setListener then uses, so it has to run first. processLogic shows the
 * refresh spinner and starts the first request, and every later pull reruns the same request. A
 * successful response goes to setData, which rebuilds every row. Banner clicks are resolved
 * through bannerList, which is filled in the same order as the banner image URLs.
 */
package com.dallefen.ui;

import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dallefen.Api;
import com.dallefen.R;
import com.dallefen.base.BaseFragment;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.CommonUtil;
import com.dallefen.model.Banner;
import com.dallefen.model.Goods;
import com.dallefen.model.Goods2;
import com.dallefen.model.GoodsBox;
import com.dallefen.model.GoodsWrap;
import com.dallefen.model.resp.HomePageDataResp;
import com.dallefen.ui.adapter.base.GoodsAdapter;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.dallefen.ui.widget.RecycleViewDivider;
import com.dallefen.ui.widget.RecyclerViewEmptySupport;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {

  private AppCompatImageView       ivSearch;
  private SwipyRefreshLayout       refreshLayout;
  private RecyclerViewEmptySupport viewEmptySupport;

  private          GoodsAdapter  goodsAdapter;
  /**
   * Image URLs for the banner row. The same list instance is cleared and refilled on each load
   * rather than replaced.
   */
  private          List<String>  bannerImageUrl = new ArrayList<>();
  /**
   * Index i here is the Banner whose image sits at index i of bannerImageUrl, which lets
   * onBannerClick map a position back to its Banner.
   */
  private          List<Banner>  bannerList     = new ArrayList<>();


  @Override protected int initContentView() {
    return R.layout.fragment_home;
  }


  @Override protected void getExtraParams() {

  }


  @Override protected void initUIComponent() {
    ivSearch = findView(R.id.ivSearch);
    refreshLayout = findView(R.id.refreshLayout);
    viewEmptySupport = findView(R.id.rv);

    LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
    mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    goodsAdapter = new GoodsAdapter(getContext());

    RecyclerView recyclerView = viewEmptySupport.getRecyclerView();
    // Draws a 10dp divider between rows, converted to pixels for the device, in the colour
    // 0xFFE4E3E2.
    recyclerView.addItemDecoration(new RecycleViewDivider(getContext(),LinearLayoutManager.VERTICAL, CommonUtil.dip2px(getContext(),10f), 0xFFE4E3E2));
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setHasFixedSize(true);
    recyclerView.setAdapter(goodsAdapter);
  }


  @Override protected void processLogic() {
    // Shows the spinner before the first load; each callback in getHomePageData calls
    // completeRefresh to hide it.
    setRefreshing(refreshLayout);
    getHomePageData();
  }


  @Override protected void setListener() {

    ivSearch.setOnClickListener(v -> {
      Intent intent = new Intent(getActivity(),SearchGoodsActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(intent);
    });
    // A pull from either direction reloads the whole page, since no paging position is kept.
    refreshLayout.setOnRefreshListener(direction -> getHomePageData());

    goodsAdapter.setOnItemClick(new GoodsAdapter.OnItemClick() {
      @Override
      public void onClickGoods(Object goods) {
        // Rows hold either Goods or Goods2, and any item that is not a Goods is cast to Goods2.
        String url = "";
        if (goods instanceof Goods) url = ((Goods) goods).getUrl();
        else url = ((Goods2) goods).getUrl();
        Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
        intent.putExtra(OrderInfoActivity.URL,url);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      }


      @Override
      public void onClickMore(GoodsBox goods) {
        Intent intent = new Intent(getContext(), MoreGoodsActivity.class);
        // The box's id travels to MoreGoodsActivity under the "goods_type" key.
        intent.putExtra("goods_type", goods.getId());
        startActivity(intent);
      }

      @Override
      public void onBannerClick(int position) {
        Banner banner = bannerList.get(position);
        Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
        intent.putExtra(OrderInfoActivity.URL,banner.getUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      }
    });

  }


  private void getHomePageData() {
    RetrofitUtil.getInstance().create(Api.class).getHomePageData().enqueue(new CallbackAdapter<>(
        new BusinessCallback<HomePageDataResp>() {
          @Override
          public void onSuccess(HomePageDataResp result) {
            // Stops if the hosting activity is gone or closing, so no views are touched after
            // teardown.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
              return;
            completeRefresh();
            setData(result.getData());
          }


          @Override
          public void onFailure(String code, String msg) {
            // On failure or error only the spinner stops, and the list keeps its previous rows.
            completeRefresh();
          }


          @Override
          public void onError(Throwable t, String msg) {
            completeRefresh();
          }
        }));
  }


  private void setData(HomePageDataResp.Data data) {
    // A response without data leaves the previous rows and banners unchanged.
    if (data==null) return;
    List<GoodsWrap> datas = new ArrayList<>();
    bannerImageUrl.clear();
    bannerList.clear();
    List<Banner> banners = data.getBanner();
    if (banners!=null) {
      bannerList.addAll(banners);
      for (Banner banner : banners)
        bannerImageUrl.add(banner.getBanner());
    }

    // The banner row is always first, even when no banners came back; it then holds an empty URL
    // list.
    datas.add(new GoodsWrap(bannerImageUrl,"banner"));

    // Rows follow the banner in two groups: one "three" row per GoodsBox, then one "big" row per
    // recommended Goods2. For example, 2 banners, 3 boxes and 4 recommendations give 1 + 3 + 4 = 8
    // rows.
    List<GoodsBox> list = data.getList();
    if (list!=null) {
      for (GoodsBox goods : list)
        datas.add(new GoodsWrap(goods, "three"));
    }
    List<Goods2> recommend = data.getRecommend();
    if (recommend!=null) {
      for (Goods2 goods2 : recommend)
        datas.add(new GoodsWrap(goods2,"big"));
    }

    // Hands the whole rebuilt list to the adapter, replacing the earlier rows.
    goodsAdapter.setData(datas);
  }

}
