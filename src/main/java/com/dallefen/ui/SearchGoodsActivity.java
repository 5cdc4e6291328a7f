/*
 * Searches goods by keyword and shows paged results in a list, opening a goods page when a row is
 * clicked. The keyboard search action stores the trimmed keyword and loads page 1 with a loading
 * dialog; pull-down reloads page 1 and pull-up requests the next page, both with the stored
 * keyword. The reply to loadData sets page from the server, decides whether more pages can be
 * pulled, and replaces the list for a fresh load or appends to it for load more. Replies that
 * arrive while the activity is finishing are ignored.
 */
package com.dallefen.ui;

import android.content.Intent;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dallefen.Api;
import com.dallefen.R;
import com.dallefen.base.BaseActivity;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.BarUtils;
import com.dallefen.common.util.CommonUtil;
import com.dallefen.model.GoodsWithSketch;
import com.dallefen.model.resp.MoreGoodsResp;
import com.dallefen.ui.adapter.base.BaseAdapter;
import com.dallefen.ui.adapter.base.MoreGoodsAdapter;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.dallefen.ui.widget.RecycleViewDivider;
import com.dallefen.ui.widget.RecyclerViewEmptySupport;

public class SearchGoodsActivity extends BaseActivity {

    public static final String GOODS_TYPE = "goods_type";

    /**
     * Last page number confirmed by the server; load more asks for this plus one.
     */
    private int page = 1;

    /**
     * Shared by the search action and both refresh directions, so a refresh repeats the last
     * submitted search.
     */
    private String keyword;

    private AppCompatEditText edtSearch;
    private AppCompatTextView tvCancel;

    private RecyclerViewEmptySupport viewEmptySupport;
    private SwipyRefreshLayout refreshLayout;
    private MoreGoodsAdapter goodsAdapter;

    @Override
    protected void initUIComponent() {
        tvCancel = findView(R.id.tvCancel);
        edtSearch = findView(R.id.edtSearch);

        refreshLayout = findView(R.id.refreshLayout);

        viewEmptySupport = findView(R.id.rv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        goodsAdapter = new MoreGoodsAdapter(this);
        RecyclerView recyclerView = viewEmptySupport.getRecyclerView();
        // Draws a 1dp divider between rows, converted to pixels for the screen density.
        recyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL,
                CommonUtil.dip2px(this, 1.0F), 0xffe4e3e2));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(goodsAdapter);
        viewEmptySupport.setEmptyView(LayoutInflater.from(this)
                .inflate(R.layout.default_empty_layout, null));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search_goods;
    }

    @Override
    protected void processLogic() {
        BarUtils.setDark(this);
        setRefreshTarget(refreshLayout, false);
    }

    @Override
    protected void setListener() {
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Pull-down reloads page 1 without a dialog; the other direction asks for the next
                // page.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    loadData(false, false, keyword);
                } else {
                    loadData(true, false, keyword);
                }
            }
        });

        goodsAdapter.setOnItemClickListener(new BaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                GoodsWithSketch goods = goodsAdapter.getData(position);
                Intent intent = new Intent(SearchGoodsActivity.this, OrderInfoActivity.class);
                intent.putExtra(OrderInfoActivity.URL, goods.getUrl());
                // With SINGLE_TOP, an OrderInfoActivity already at the top of the task is reused
                // instead of stacked again.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is handled; other actions fall through and return
                // false for default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    keyword = edtSearch.getText().toString().trim();
                    // Trimming means a blank or whitespace-only entry is rejected, and returning
                    // true consumes the action.
                    if (keyword.length() <= 0) {
                        showToast("请输入商品名");
                        return true;
                    }

                    // The keyboard is hidden before the request so the results are not covered.
                    CommonUtil.hideInputMethod(v.getContext(), v);
                    loadData(false, true, keyword);
                }
                return false;
            }
        });
    }

    @Override
    protected void getExtraParams() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
    }

    @Override
    protected int getStatusBarColor() {
        // Alpha is zero, so the status bar color is fully transparent.
        return 0x00ffffff;
    }

    /**
     * For example, with page 3 a load more asks for page 4; if the server replies page 4 of
     * totalPage 4, pulling for more is turned off.
     */
    private void loadData(final boolean isLoadMore, boolean isShowLoading, String keyword) {
        // The page is not advanced here. Only the server's reply moves it. A new search or
        // pull-down asks for page 1.
        int p = 1;
        if (isLoadMore) {
            p = page + 1;
        }
        if (isShowLoading) {
            showLoading("搜索中...", true);
        }
        RetrofitUtil.getInstance().create(Api.class)
                .searchGoods(keyword, String.valueOf(p))
                .enqueue(new CallbackAdapter<>(new BusinessCallback<MoreGoodsResp>() {
            @Override
            public void onSuccess(MoreGoodsResp data) {
                // A late reply is dropped before dismissing the dialog or touching the adapter.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                MoreGoodsResp.Data d;
                // A reply without data is treated as no results and stops further load more.
                if ((d = data.getData()) != null) {
                    page = d.getPage();
                    // page at or past totalPage means the last page has been reached, so no more
                    // pages can be pulled.
                    if (page >= d.getTotalPage()) {
                        completeRefresh(false);
                    } else {
                        completeRefresh(true);
                    }
                    if (isLoadMore) {
                        goodsAdapter.addData(d.getList());
                    } else {
                        // An empty fresh result still goes through setData so earlier results are
                        // replaced.
                        if (d.getList() == null || d.getList().isEmpty()) {
                            showToast("没有搜索到结果");
                        }
                        goodsAdapter.setData(d.getList());
                    }
                } else {
                    showToast("没有搜索到结果");
                    completeRefresh(false);
                }
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                // page is left unchanged on failure, so a retry asks for the same page again.
                completeRefresh();
                showLongToast(errorMsg);
            }

            @Override
            public void onError(Throwable t, String errorMsg) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                // Network errors are handled like server failures: the dialog and refresh end, and
                // page stays as it was.
                completeRefresh();
                showLongToast(errorMsg);
            }
        }));
    }

}
