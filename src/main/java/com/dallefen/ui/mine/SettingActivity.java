/*
 * Runs the settings screen: it opens the profile and change-password screens, shows the cache size
 * and clears the cache, logs out, and opens the payment screen with a fixed order. Measuring and
 * deleting the cache run on new threads, and their results reach the views through mHandler on the
 * main thread. Each cache task has a boolean flag that is set while it runs, so a second start of
 * the same task returns at once. Clearing the cache starts a new measurement when it ends, so the
 * row shows the new size.
 */
package com.dallefen.ui.mine;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.text.format.Formatter;
import android.view.View;

import com.bumptech.glide.Glide;
import com.dallefen.App;
import com.dallefen.R;
import com.dallefen.base.BaseActivity;
import com.dallefen.base.widget.OnMultiClickListener;
import com.dallefen.common.util.CommonUtil;
import com.dallefen.model.OrderInfo;
import com.dallefen.ui.HomeActivity;
import com.dallefen.ui.PayActivity;
import com.dallefen.ui.entrance.LoginActivity;
import com.dallefen.ui.widget.UniversalDialog;
import com.dallefen.ui.widget.actionLayout.ActionLayoutWithMultiValue;

public class SettingActivity extends BaseActivity {

    private AppCompatImageView ivBack;
    private ActionLayoutWithMultiValue actionSetting;
    private ActionLayoutWithMultiValue actionChangePwd;
    private ActionLayoutWithMultiValue actionClearCache;
    private AppCompatButton btnLogout;
    private ActionLayoutWithMultiValue actionTestPay;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted to it run there and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * True while deleteCacheFile runs; a second start of that task while it is set returns without
     * deleting.
     */
    private boolean mDeleteCacheIng;
    /**
     * True while calculateCacheSize runs; a second start of that task while it is set returns
     * without measuring.
     */
    private boolean mCalculateCacheSize;

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        actionSetting = findView(R.id.actionSetting);
        actionChangePwd = findView(R.id.actionChangePwd);
        actionClearCache = findView(R.id.actionClearCache);
        btnLogout = findView(R.id.btnLogout);
        //测试入口，用测试订单打开支付页面
        actionTestPay = findView(R.id.actionTestPay);
        actionTestPay.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(SettingActivity.this, PayActivity.class);
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.setCashMoney("0.01");
                orderInfo.setGift("0");
                orderInfo.setGiftMoney("");
                orderInfo.setGift("");
                orderInfo.setOrderId("46");
                // The order goes to PayActivity as an extra under the key "orderInfo", so
                // OrderInfo must be Serializable or Parcelable.
                intent.putExtra("orderInfo", orderInfo);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void getExtraParams() {

    }


    @Override
    protected void processLogic() {
        StatusBarLightMode(this);
        // Placeholder text ("counting...") stays until the background measurement posts the real
        // size.
        actionClearCache.setValue("统计中...");
        // Walking the cache folders can be slow, so it runs on a new thread and not on the main
        // thread.
        new Thread(calculateCacheSize).start();
    }

    @Override
    protected void setListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        actionSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, UserProfilesActivity.class);
                startActivity(intent);
            }
        });

        actionChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ChangePasswordActivity.class);
                startActivity(intent);
            }
        });

        actionClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UniversalDialog dialog = new UniversalDialog();
                dialog.setMainMessage("确定清除缓存吗？");
                dialog.setConfirmText("确定");
                dialog.setNegativeText("取消");
                dialog.setCallback(new UniversalDialog.CallbackAdapter() {
                    @Override
                    public void onOKClick() {
                        super.onOKClick();
                        // Deletion runs on its own thread because Glide's clearDiskCache must not
                        // be called on the main thread.
                        new Thread(deleteCacheFile).start();
                    }
                });
                dialog.show(getSupportFragmentManager(), "清除缓存");
            }
        });

        btnLogout.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                //清除保存在本地的token
                App.getInstance().setUserToken("");
                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                intent.putExtra("targetClass", HomeActivity.class);
                // NEW_TASK with CLEAR_TASK empties the whole task, so Back from the login screen
                // cannot return to screens that needed the token; HomeActivity is passed as the
                // screen to open after login.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    Runnable deleteCacheFile = new Runnable() {
        @Override
        public void run() {
            if (mDeleteCacheIng) {
                return;
            }
            mDeleteCacheIng = true;
            Glide.get(SettingActivity.this).clearDiskCache();
            CommonUtil.trimCache(App.getInstance());
            CommonUtil.deleteDir(getExternalCacheDir());
            mDeleteCacheIng = false;
            // The toast and the new measurement happen only while the activity is still alive; the
            // new measurement updates the size shown on the row.
            if (!isFinishing() && !isDestroyed()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToast("清除缓存成功");
                    }
                });
                new Thread(calculateCacheSize).start();
            }
        }
    };

    Runnable calculateCacheSize = new Runnable() {
        @Override
        public void run() {
            if (mCalculateCacheSize) {
                return;
            }
            mCalculateCacheSize = true;
            // The size is the internal cache folder plus the external cache folder, in bytes.
            final long size = CommonUtil.getFolderSize(getCacheDir()) + CommonUtil.getFolderSize(getExternalCacheDir());
            mCalculateCacheSize = false;
            if (!isFinishing() && !isDestroyed()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because the activity may have started
                        // finishing between the post and this run.
                        if (!isFinishing()) {
                            actionClearCache.setValue(Formatter.formatFileSize(getApplicationContext(), size));
                        }
                    }
                });
            }
        }
    };
}
