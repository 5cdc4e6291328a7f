/*
 * Base fragment that, like the activity base, runs subclass hooks at fixed points in the lifecycle
 * and supplies a loading dialog, toasts, swipe-refresh control, page counting and a delayed jump
 * to the login screen. onCreate reads arguments and saved state, onCreateView inflates the layout
 * id given by the subclass into mRootLayout, and onViewCreated then builds the UI, runs logic and
 * attaches listeners. findView searches only mRootLayout, so it works from initUIComponent onward.
 * refreshLayoutTarget, currentPage and totalPage are shared by the refresh and paging helpers.
 */
package com.dallefen.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dallefen.base.widget.LoadingDialog;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.dallefen.ui.HomeActivity;
import com.dallefen.ui.entrance.LoginActivity;

/**
 * 功能描述：Fragment 基类
 */
public abstract class BaseFragment extends Fragment {
    /**
     * 日志标签
     */
    private static final String TAG = "BaseFragment";

    /**
     * 根布局
     */
    protected View mRootLayout;

    /** 网络加载对话框 */
    protected LoadingDialog loadingDialog;
    /**
     *  默认情况下，下拉刷新获取到的总页数，默认为1页
     */
    private int totalPage = 1;
    /**
     *  默认当前页为第1页
     */
    private int currentPage = 1;
    /**
     * 需要刷新操作控件
     */
    private SwipyRefreshLayout refreshLayoutTarget;

    /**
     * Skips the work if the fragment has lost its activity or the activity is finishing, since the
     * view queue may run it late.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (refreshLayoutTarget != null) {
                refreshLayoutTarget.setRefreshing(true);
            }
        }
    };



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Arguments are read before any view exists, so initContentView and the later hooks can
        // depend on them.
        super.onCreate(savedInstanceState);
        getExtraParams();
        handleSavedInstanceState(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,@Nullable Bundle savedInstanceState) {
        // Inflating with attachToRoot false returns the bare layout for the fragment manager to
        // attach; an id of 0 leaves mRootLayout null and the fragment without a view.
        int initContentViewId = initContentView();
        if (initContentViewId != 0) {
            mRootLayout = LayoutInflater.from(getActivity()).inflate(initContentViewId, container,
                    false);
        } else {
            Log.w(TAG, "注意，子类没有配置布局");
        }

        return mRootLayout;
    }

    /**
     * 封装findViewById方法避免强制转换
     */
    @SuppressWarnings("unchecked")
    protected final <T extends View> T findView(int viewId){
        // Returns null with a warning until onCreateView has inflated a layout, which also makes
        // it unusable in onCreate.
        if(mRootLayout == null){
            Log.w(TAG, "注意，子类没有配置布局");
            return null;
        }
        return (T)mRootLayout
                .findViewById(viewId);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only once a view exists, so initUIComponent can use findView on mRootLayout.
        initUIComponent();
        processLogic();
        setListener();
    }



    /**
     * 获取Fragment参数
     */
    protected abstract void getExtraParams();

    /**
     * 子类可能有两个状态，需要传入savedInstanceState
     */
    protected void handleSavedInstanceState(Bundle savedInstanceState) {

    }

    /**
     * 初始化根布局
     */
    protected abstract int initContentView();

    /**
     * 初始化UI控件
     */
    protected abstract void initUIComponent();

    /**
     * 逻辑处理
     */
    protected abstract void processLogic();

    /**
     * 设置监听器
     */
    protected abstract void setListener();

    /**
     * 当前Fragment上显示Toast提示
     */
    protected void showToast(String text) {
        FragmentActivity activity = getActivity();
        // Both checks are needed: getActivity can be non-null while the fragment is no longer
        // added, and the toast is then skipped.
        if (activity != null && isAdded()) {
            Toast.makeText(activity,text,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 当前Fragment上显示Toast提示
     */
    protected void showLongToast(String text) {

        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            Toast.makeText(activity, text,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 弹出加载对话框
     */
    protected void showLoading(final String loadingMessage, final boolean cancelable) {
        // Returns silently without a live activity; canceledOnTouchOutside is left at the dialog's
        // default.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        try {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            dismissLoading();
            loadingDialog = new LoadingDialog();
            loadingDialog.setCancelable(cancelable);
            loadingDialog.setMessage(loadingMessage);
            loadingDialog.show(fragmentTransaction, "通用加载");
        } catch (Throwable e) {
            Log.e(TAG, "显示加载对话框失败", e);
        }

    }

    /**
     * 关闭加载对话框
     */
    protected void dismissLoading() {
        // A finishing activity skips dismissal, on the assumption that the dialog closes with it.
        if(getActivity() == null || getActivity().isFinishing()){
            return;
        }
        try {
            if (loadingDialog != null) {
                loadingDialog.dismissAllowingStateLoss();
            }
        } catch (Throwable e) {
            Log.e(TAG, "关闭加载对话框失败", e);
        }

    }

    /**
     * 构建Bundle传值
     */
    protected Bundle buildBundle() {
        // A freshly created bundle is returned without being set as this fragment's arguments.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }


    /**
     * 获取需要刷新操作对象视图
     */
    protected void setRefreshing(SwipyRefreshLayout target) {
        // target must be non-null because post is called on it directly; it also becomes the
        // target for the completeRefresh and resetPageInfo calls that follow.
        refreshLayoutTarget = target;
        refreshLayoutTarget.post(refreshRunnable);
    }

    /**
     * 完成刷新操作
     */
    protected void completeRefresh(final boolean enableRefresh) {
        if(refreshLayoutTarget != null){
            // A pending start is removed first so it cannot restart the spinner; enableRefresh
            // picks BOTH (load-more allowed) or TOP after 500 ms.
            refreshLayoutTarget.removeCallbacks(refreshRunnable);
            refreshLayoutTarget.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    refreshLayoutTarget.setRefreshing(false);
                    if (enableRefresh) {
                        refreshLayoutTarget.setDirection(SwipyRefreshLayoutDirection.BOTH);
                    } else {
                        refreshLayoutTarget.setDirection(SwipyRefreshLayoutDirection.TOP);
                    }
                }
            }, 500);
        }
    }


    /**
     * 完成刷新操作
     */
    protected void completeRefresh() {
        if(refreshLayoutTarget != null){
            // Stops the spinner after 500 ms without changing the allowed swipe direction.
            refreshLayoutTarget.removeCallbacks(refreshRunnable);
            refreshLayoutTarget.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    refreshLayoutTarget.setRefreshing(false);
                }
            }, 500);
        }
    }

    /**
     *  将分页信息归零，恢复最初的加载状态
     */
    protected void resetPageInfo() {
        // Returns paging to page 1 of 1 and allows pull-down only; call it before a full reload.
        currentPage = 1;
        totalPage = 1;
        if(refreshLayoutTarget != null){
            refreshLayoutTarget.setDirection(SwipyRefreshLayoutDirection.TOP);
        }
    }


    /**
     * @param totalPage the totalPage to set
     */
    protected void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    /**
     * @return the totalPage
     */
    protected int getTotalPage() {
        return totalPage;
    }

    /**
     * @return the next page index
     */
    protected int getNextPageIndex() {
        return currentPage+1;
    }
    /**
     * @return the currentPage
     */
    protected int addCurrentPage() {
        currentPage++;
        return currentPage;
    }

    /**
     * Unlike the activity base, exposes the page number so callers can read it without advancing.
     */
    public int getCurrentPage(){
        return currentPage;
    }

    /**
     * @return the hasNext
     */
    protected boolean hasNext() {
        // For example, totalPage 2: true at page 1, false after one addCurrentPage.
        return currentPage < totalPage;
    }

    protected boolean isShowLogin(String status){
        // Only the exact string "403" triggers the jump, and the call returns true immediately
        // while the login intent fires 1 s later.
        if("403".equals(status)) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Fragment已脱离Activity时不再跳转
                    if (getActivity() == null) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("targetClass", HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // Finishes the host activity, not just this fragment, in line with the cleared
                    // task.
                    getActivity().finish();
                }
            }, 1000);
            return true;
        }else{
            return false;
        }
    }
}
