/*
 * Base activity that runs a fixed setup sequence for every screen and supplies shared helpers: a
 * loading dialog, toasts, swipe-refresh state, page counting, runtime-permission checks,
 * status-bar icon modes and a delayed jump to the login screen. onCreate registers with EventBus
 * and then calls init, which runs the subclass hooks in order: read the intent, restore state, set
 * the layout, style the status bar, build the UI, run logic, attach listeners.
 * refreshLayoutTarget, currentPage and totalPage are shared by the refresh and paging helpers, so
 * resetPageInfo, hasNext and completeRefresh all act on the same target. The permission fields are
 * kept so that onResume can repeat a check after the user returns from system settings.
 */
package com.dallefen.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dallefen.base.widget.LoadingDialog;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayoutDirection;
import com.dallefen.common.PermissionsUtils;
import com.dallefen.common.util.BarUtils;
import com.dallefen.ui.HomeActivity;
import com.dallefen.ui.entrance.LoginActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 功能描述：Activity基类
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * 日志标签
     */
    private static final String TAG = "BaseActivity";

    /**
     * Set only when the user taps the positive button of the settings dialog; onResume clears it
     * and reruns checkPermission exactly once.
     */
    private boolean isCheckAgain; //进入设置页后再次检查权限
    /**
     * Replaced on every public checkPermission call, so only the most recent caller gets grant or
     * denied.
     */
    public OnPermissionCheckedListener listener; //授权中后回调函数
    /**
     * Stored as a list so the private checkPermission can rebuild the array again on resume
     * without the caller passing it a second time.
     */
    private List<String> permission; //当前页请求的权限
    private String deniedDesp; //权限详细说明

    /**
     * 网络加载对话框
     */
    protected LoadingDialog loadingDialog;
    /**
     * 在其他线程中进行UI操作.
     */
    private Handler handler = new Handler(Looper.myLooper());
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
     * Turns the spinner on only if it is not already spinning, and does nothing once the activity
     * is finishing, because it runs later from the view's queue.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            if (refreshLayoutTarget != null && !refreshLayoutTarget.isRefreshing()) {
                refreshLayoutTarget.setRefreshing(true);
            }
        }
    };

    /**
     * 基类，初始化方法
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before init, so the activity already receives EventBus events while
        // the subclass hooks run; onDestroy unregisters it.
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);


        init(savedInstanceState);
    }

    /**
     * 基类，初始化方法
     */
    private void init(Bundle savedInstanceState) {
        // Intent extras are read before the layout is set, so the subclass can use them when
        // building its views.
        getExtraParams();
        handleSavedInstanceState(savedInstanceState);

        // A layout id of 0 skips setContentView, which leaves the subclass to set its own content.
        if (getLayoutResId() != 0) {
            setContentView(getLayoutResId());
        }
        // 0 means "leave the status bar colour alone", which matches the default returned by
        // getStatusBarColor.
        if (getStatusBarColor() != 0) {
            BarUtils.setColor(this, getStatusBarColor());
        }
        if (isStatusBarTranslucent()) {
            BarUtils.setTranslucent(this);
        }

        // These run after setContentView, so findView can already locate views; listeners are
        // attached last, once the views and data are ready.
        initUIComponent();
        processLogic();
        setListener();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before checking, so a check that opens settings again can set it
        // afresh without looping.
        if (isCheckAgain) {
            isCheckAgain = false;
            checkPermission();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        /** 在此结束对类的EventBus的注册 */
        EventBus.getDefault().unregister(this);
        // Unregistering before super.onDestroy stops EventBus from delivering to an activity that
        // is being torn down.
        super.onDestroy();
    }

    @Subscribe
    public void onBaseMain(BaseActivity baseActivity) {

    }


    /**
     * 获取需要刷新操作对象视图
     */
    protected void setRefreshTarget(SwipyRefreshLayout target, boolean setRefreshingImmediately) {
        // Posting through the view runs refreshRunnable on the UI thread after the current
        // message, which lets the spinner start even while the view is still being laid out.
        refreshLayoutTarget = target;
        if (setRefreshingImmediately && refreshLayoutTarget != null) {
            refreshLayoutTarget.post(refreshRunnable);
        }
    }

    /**
     * 下拉刷新
     */
    protected void setRefreshing() {
        if (refreshLayoutTarget != null && !refreshLayoutTarget.isRefreshing()) {
            refreshLayoutTarget.setRefreshing(true);
        }
    }

    /**
     * 完成刷新操作
     */
    protected void completeRefresh(final boolean enableRefresh) {
        if (refreshLayoutTarget != null) {
            // A start request that has not run yet is removed first, so it cannot turn the spinner
            // back on after this stop.
            refreshLayoutTarget.removeCallbacks(refreshRunnable);
            refreshLayoutTarget.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    refreshLayoutTarget.setRefreshing(false);
                    // BOTH lets the user pull up for more pages as well as pull down; TOP allows
                    // pull-to-refresh only, so passing hasNext() here turns load-more on or off.
                    if (enableRefresh) {
                        refreshLayoutTarget.setDirection(SwipyRefreshLayoutDirection.BOTH);
                    } else {
                        refreshLayoutTarget.setDirection(SwipyRefreshLayoutDirection.TOP);
                    }
                }
            }, 1000);
        }
    }

    /**
     * 完成刷新操作
     */
    protected void completeRefresh() {
        if (refreshLayoutTarget != null) {
            // Same as the overload above but leaves the swipe direction unchanged and stops the
            // spinner after 500 ms instead of 1000 ms.
            refreshLayoutTarget.removeCallbacks(refreshRunnable);
            refreshLayoutTarget.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    refreshLayoutTarget.setRefreshing(false);
                }
            }, 500);
        }
    }


    /**
     * 获取Intent请求的参数
     */
    protected abstract void getExtraParams();

    /**
     * 获取Activity传入的布局Id
     */
    protected abstract int getLayoutResId();

    /**
     * 子类可能有两个状态，需要传入savedInstanceState
     */
    protected void handleSavedInstanceState(Bundle savedInstanceState) {

    }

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
     * 设置状态栏颜色
     * 0不改变状态栏颜色
     */
    protected int getStatusBarColor() {
        // 0 is read by init as "do not recolour".
        return 0;
    }

    /**
     * 将状态栏设置成透明
     */
    protected boolean isStatusBarTranslucent() {
        return false;
    }


    /**
     * 封装findViewById方法避免强制转换
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int viewId) {
        // The cast is unchecked, so asking for the wrong view type fails with a ClassCastException
        // at the caller's assignment rather than here.
        return (T) super.findViewById(viewId);
    }


    /**
     * 弹出加载对话框
     */
    protected void showLoading(final String loadingMessage, final boolean cancelable) {
        // Posting to the handler created on the activity's thread lets callers on other threads
        // show the dialog; canceledOnTouchOutside is fixed to false.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoading(loadingMessage, cancelable, false);
            }
        });
    }

    /**
     * 弹出加载对话框
     */
    protected synchronized void showLoading(final String loadingMessage, final boolean cancelable,
                                            final boolean canceledOnTouchOutside) {

        // synchronized keeps two posted calls from both building a dialog at once; a finishing
        // activity gets no dialog.
        if (this.isFinishing()) {
            return;
        }
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Any earlier dialog is dismissed before the new one replaces loadingDialog, so only
            // one dialog is tracked and dismissLoading can always reach it.
            dismissLoading();
            loadingDialog = new LoadingDialog();
            loadingDialog.setCancelable(cancelable);
            loadingDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            loadingDialog.setMessage(loadingMessage);
            // Failures, such as showing after the state is saved, are logged and swallowed so the
            // caller keeps running.
            loadingDialog.show(fragmentTransaction, "通用加载");
        } catch (Exception e) {
            Log.e(TAG, "显示加载对话框失败", e);
        }
    }

    /**
     * 关闭加载对话框
     */
    protected void dismissLoading() {
        try {
            // dismissAllowingStateLoss lets this run after onSaveInstanceState without throwing;
            // it does nothing if no dialog was ever shown.
            if (loadingDialog != null) {
                loadingDialog.dismissAllowingStateLoss();
            }
        } catch (Throwable e) {
            Log.e(TAG, "关闭加载对话框失败", e);
        }
    }


    /**
     * 请求权限
     * @param permissions 权限集合
     * @param permissionDesp 权限描述
     * @param listener 结果监听器
     */
    public void checkPermission(String[] permissions, String permissionDesp, OnPermissionCheckedListener listener){
        // Stores the request so onResume can repeat it, then runs the check at once.
        this.permission = Arrays.asList(permissions);
        this.deniedDesp = permissionDesp;
        this.listener = listener;
        checkPermission();
    }

    /**
     *  检查权限
     */
    private void checkPermission(){
        // A null or empty permission list does nothing and calls neither grant nor denied.
        if (permission != null && permission.size() != 0) {
            String[] permissionsCheck = new String[permission.size()];
            for (int i = 0; i < (permission.size()); i++) {
                permissionsCheck[i] = permission.get(i);
            }
            // When every permission is already held, the listener gets grant and no dialog or
            // request is shown.
            if(PermissionsUtils.lacksPermissions(this, permissionsCheck)){
                // The explanation dialog is only shown when a listener exists to receive the
                // outcome; without one the permissions are simply requested again.
                if(PermissionsUtils.hasDelayAllPermissions(this, permissionsCheck)){
                    if(listener != null){
                        new AlertDialog.Builder(this)
                                .setTitle("提示")
                                .setMessage(deniedDesp)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 跳转到系统设置权限页面
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        startActivity(intent);
                                        // Set after starting the settings screen, so the next
                                        // onResume checks again and can report grant.
                                        isCheckAgain = true;
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(listener != null){
                                            listener.denied();
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }else{
                        PermissionsUtils.requestPermissions(this, permissionsCheck);
                    }
                }else{
                    PermissionsUtils.requestPermissions(this, permissionsCheck);
                }
            }else{
                // Reached without any system prompt, so grant can be called synchronously from
                // within checkPermission.
                if(listener != null){
                    listener.grant();
                }
            }
        }
    }

    /**
     *  授权状态监听
     */
    public interface OnPermissionCheckedListener {

        /**
         * 授权
         */
        void grant();

        /**
         * 拒绝授权
         */
        void denied();

        /**
         * 授权中
         */
        void checked(boolean always);
    }

    /**
     * 在UI线程中Toast提示
     */
    protected void showToast(final String message) {
        // Posted to the handler so it can be called from any thread; the finishing check drops
        // toasts queued after the activity closes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                Toast toast = Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * 在UI线程中Toast提示
     */
    protected void showLongToast(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                Toast toast = Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }


    /**
     *  将分页信息归零，恢复最初的加载状态
     */
    protected void resetPageInfo() {
        // Puts paging back to the first page and allows pull-down only, as at start; call it
        // before reloading from page 1.
        currentPage = 1;
        totalPage = 1;
        if (refreshLayoutTarget != null) {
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
        // Reads without advancing; call addCurrentPage only after that page has loaded, or a
        // failed load skips a page.
        return currentPage+1;
    }
    /**
     * @return the currentPage
     */
    protected int addCurrentPage() {
        // Increments first and then returns the new value, e.g. 1 becomes 2 and 2 is returned.
        currentPage++;
        return currentPage;
    }

    /**
     * @return the hasNext
     */
    protected boolean hasNext() {
        // With totalPage 3, currentPage 1 and 2 give true and 3 gives false; totalPage 0 or 1
        // always gives false.
        return currentPage < totalPage;
    }



    /**
     * 设置状态栏浅色模式（深色图标）
     * 返回所用方式：1小米，2魅族，3 Android 6.0及以上，0不支持
     */
    public int StatusBarLightMode(Activity activity) {
        // Tries each approach in turn and returns the first that works, so the returned code can
        // later be passed to the two-argument overload or to StatusBarDarkMode to reach the same
        // mechanism again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // sdk>=4.4小米
            if (MIUISetStatusBarLightMode(activity, true)) {
                return 1;
            }else if (FlymeSetStatusBarLightMode(activity.getWindow(), true)) {
                return 2;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // 6.0及以上，原生Android设备
                activity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                return 3;
            }
        }
        return 0;
    }

    /**
     * Reapplies light mode through the mechanism identified by flag; 0 or any unknown value does
     * nothing.
     */
    public void StatusBarLightMode(Activity activity, int flag) {
        if (flag == 1) {
            MIUISetStatusBarLightMode(activity, true);
        } else if (flag == 2) {
            FlymeSetStatusBarLightMode(activity.getWindow(), true);
        } else if (flag == 3) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * 状态栏深色图标
     */
    public void StatusBarDarkMode(Activity activity, int level) {
        // Reverses light mode for the given code; on code 3 SYSTEM_UI_FLAG_VISIBLE clears both
        // flags set earlier.
        if (level == 1) {
            MIUISetStatusBarLightMode(activity, false);
        } else if (level == 2) {
            FlymeSetStatusBarLightMode(activity.getWindow(), false);
        } else if (level == 3) {
            //6.0及以上，原生Android设备
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 设置状态栏图标为深色/白色 魅族
     * @param window 需要设置的窗口
     * @param dark 是否把状态栏字体及图标颜色设置为深色
     * @return  boolean 成功执行返回true
     */
    public boolean FlymeSetStatusBarLightMode(Window window, boolean dark) {
        // Returns false on a null window or when any reflection step throws, which is how the
        // caller learns that these window fields do not exist.
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The static field gives the bit mask; for example, value 0b0100 with bit 0b0001
                // becomes 0b0101 when dark and stays 0b0100 when not.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * 设置状态栏图标为深色/白色 小米
     * @param activity 需要设置的activity
     * @param dark 是否把状态栏字体及图标颜色设置为深色
     * @return  boolean 成功执行返回true
     */
    public boolean MIUISetStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                // Missing classes, fields or methods throw, and the method then returns false at
                // once, so StatusBarLightMode moves on to the next approach.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);

                if(dark){
                    // setExtraFlags takes a value and a mask: passing the flag as both sets it,
                    // and passing 0 with the flag as mask clears it.
                    extraFlagField.invoke(window,darkModeFlag,darkModeFlag);//状态栏黑色字体
                }else{
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result=true;
            }catch (Exception e){
                return false;
            }

            // Reached only after the reflection call has succeeded; on API 23+ the standard flags
            // are set as well, and any failure here leaves result true.
            try {
                //Android 6.0及以上同时使用系统API设置
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (dark) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }catch (Exception e){

            }
        }
        return result;
    }


    protected boolean isShowLogin(String status){
        // Only the exact string "403" triggers the jump; true is returned at once so the caller
        // can stop handling the response while the intent fires 1 s later.
        if("403".equals(status)) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
                    intent.putExtra("targetClass", HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from login
                    // cannot return to this screen; targetClass passes HomeActivity.class as a
                    // Serializable extra.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }, 1000);
            return true;
        }else{
            return false;
        }
    }


}
