/*
 * Shows a paged, vertical list of goods for the type named in the GOODS_TYPE extra. processLogic
 * loads page 1. A pull from the top reloads page 1 and replaces the list, and a bottom pull or a
 * scroll that stops on the last item appends the next page. The shared page and totalPage counters
 * change only from server responses and survive state saving; tapping an item opens its URL in
 * OrderInfoActivity.
 */
package com.dallefen.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dallefen.Api;
import com.dallefen.R;
import com.dallefen.base.BaseActivity;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.CommonUtil;
import com.dallefen.model.GoodsWithSketch;
import com.dallefen.model.resp.MoreGoodsResp;
import com.dallefen.ui.adapter.base.BaseAdapter;
import com.dallefen.ui.adapter.base.MoreGoodsAdapter;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.dallefen.ui.widget.RecycleViewDivider;
import com.dallefen.ui.widget.RecyclerViewEmptySupport;

public class MoreGoodsActivity extends BaseActivity {

    /**
     * Intent extra key read in getExtraParams; a missing extra leaves goodType null, and it is
     * passed to getGoodsList unchanged.
     */
    public static final String GOODS_TYPE = "goods_type";

    private AppCompatImageView ivBack;
    private SwipyRefreshLayout refreshLayout;
    private RecyclerViewEmptySupport viewEmptySupport;
    private MoreGoodsAdapter goodsAdapter;

    /**
     * page is the last page number the server returned and totalPage its page count. Both start at
     * 1, so until the first response arrives page >= totalPage reads as "no more pages".
     */
    private int page = 1;
    private int totalPage = 1;
    /**
     * Set once scrolling reaches the final page and cleared again by a top pull.
     */
    private boolean showNoMore = false;
    private String goodType;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_more_goods;
    }

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        refreshLayout = findView(R.id.refreshLayout);
        viewEmptySupport = findView(R.id.rv);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        goodsAdapter = new MoreGoodsAdapter(this);
        RecyclerView recyclerView = viewEmptySupport.getRecyclerView();
        // dip2px turns 1 dp into pixels for the divider thickness; 0xffe4e3e2 is an opaque ARGB
        // colour.
        recyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL, CommonUtil.dip2px(this, 1f), 0xffe4e3e2));
        recyclerView.setLayoutManager(manager);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(goodsAdapter);
    }

    @Override
    protected void processLogic() {
        StatusBarLightMode(this);

        setRefreshTarget(refreshLayout, true);

        // First load replaces the list with page 1.
        loadData(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two counters are saved, not the adapter's items; handleSavedInstanceState
        // restores them, defaulting each to 1 when absent.
        outState.putInt("page", page);
        outState.putInt("totalPage", totalPage);
    }

    @Override
    protected void handleSavedInstanceState(Bundle savedInstanceState) {
        super.handleSavedInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt("page", 1);
            totalPage = savedInstanceState.getInt("totalPage", 1);
        }
    }

    @Override
    protected int getStatusBarColor() {
        return Color.parseColor("#FFFFFF");
    }

    @Override
    protected void setListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A top pull reloads page 1 and replaces the list. Any other direction asks for
                // the next page and appends it.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    showNoMore = false;
                    loadData(false);
                } else {
                    loadData(true);
                }
            }
        });

        goodsAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                GoodsWithSketch item = goodsAdapter.getData(position);
                Intent intent = new Intent(MoreGoodsActivity.this, OrderInfoActivity.class);
                // Only the item's URL is passed, with no "query_args" extra, and SINGLE_TOP reuses
                // an OrderInfoActivity already on top.
                intent.putExtra(OrderInfoActivity.URL, item.getUrl());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // When scrolling stops on the last item, load the next page if there is one
        viewEmptySupport.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The layout manager's last child is the last item laid out on screen. Its
                    // adapter position is compared with the final index: with 20 items,
                    // lastPosition 19 equals lastItemPosition 19, so the list is at its end.
                    View lastVisibleItem = recyclerView.getLayoutManager().getChildAt(recyclerView.getLayoutManager().getChildCount() - 1);
                    int bottom = lastVisibleItem.getBottom();
                    int parentBottom = recyclerView.getBottom() - recyclerView.getPaddingBottom();
                    int lastPosition = recyclerView.getLayoutManager().getPosition(lastVisibleItem);
                    int lastItemPosition = recyclerView.getLayoutManager().getItemCount() - 1;
                    if (lastPosition == lastItemPosition) {
                        // Example: page 1 of totalPage 3 asks for page 2. The isRefreshing check
                        // keeps a second scroll stop from sending a duplicate request while one is
                        // still in flight.
                        if (page < totalPage) {
                            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                            if (!refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(true);
                                loadData(true);
                            }
                        } else {
                            if (!showNoMore) {
                                showNoMore = true;
                            }
                            // On the final page no request is made; the layout is set back to the
                            // TOP direction used for a full refresh.
                            refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void getExtraParams() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // getStringExtra returns null when the extra is absent, leaving goodType null.
        goodType = intent.getStringExtra(GOODS_TYPE);
    }

    /**
     * page itself is not advanced here. It takes the page number the server returns, so a failed
     * load leaves page unchanged and a retry asks for the same page again. Example: page 2
     * with loadMore requests "3"; without loadMore page 1 is requested.
     */
    private void loadData(final boolean loadMore) {
        int reqPage = 1;
        if (loadMore) {
            reqPage = page + 1;
        }
        // Both arguments go out as strings; the page number is converted with String.valueOf.
        RetrofitUtil.getInstance().create(Api.class).getGoodsList(goodType, String.valueOf(reqPage)).enqueue(new CallbackAdapter<>(new BusinessCallback<MoreGoodsResp>() {
            @Override
            public void onSuccess(MoreGoodsResp resp) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (resp.getData() != null) {
                    MoreGoodsResp.Data data = resp.getData();
                    // Adopts the server's page numbers. Example: page 3 of 3 gives page >=
                    // totalPage, so completeRefresh(false); page 2 of 3 gives
                    // completeRefresh(true).
                    page = data.getPage();
                    totalPage = data.getTotalPage();
                    if (page >= totalPage) {
                        completeRefresh(false);
                    } else {
                        completeRefresh(true);
                    }
                    // A next-page load appends to the list, while a page-1 load replaces it.
                    if (loadMore) {
                        goodsAdapter.addData(data.getList());
                    } else {
                        goodsAdapter.setData(data.getList());
                    }
                } else {
                    // A response without data counts as the end of the list and leaves both the
                    // list and the counters unchanged.
                    completeRefresh(false);
                }
            }

            @Override
            public void onFailure(String rescode,String message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // page and totalPage were not touched by the failed call, so this repeats the
                // decision from the last successful response, and a later retry asks for the same
                // page.
                if (page >= totalPage) {
                    completeRefresh(false);
                } else {
                    completeRefresh(true);
                }
                showLongToast(message);
            }

            @Override
            public void onError(Throwable t, String message) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // A network error is handled like a failure: counters kept, refresh ended from the
                // previous state, message shown as a long toast.
                if (page >= totalPage) {
                    completeRefresh(false);
                } else {
                    completeRefresh(true);
                }
                showLongToast(message);
            }
        }));
    }
}
