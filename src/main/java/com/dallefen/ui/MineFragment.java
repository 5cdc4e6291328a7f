/*
 * Shows the signed-in user's profile tab: it binds its views, wires click handlers, and refreshes
 * user data each time it becomes visible. On resume or unhide it first draws the user cached in
 * App, then asks the server for fresh data with the stored token; a success stores the new data in
 * App and redraws. Most tiles open OrderInfoActivity through showOrder with a page URL and a query
 * string, while edit profile, sign-in and settings first check whether a token is present. A
 * sign-in tap posts a request, shows the points it returns in a SignDialog, then reloads the user
 * data so the score tile updates.
 */
package com.dallefen.ui;

import android.content.Intent;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.R;
import com.dallefen.base.BaseFragment;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.model.UserInfoResp;
import com.dallefen.model.resp.SignResp;
import com.dallefen.ui.entrance.LoginActivity;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.dallefen.ui.mine.SettingActivity;
import com.dallefen.ui.mine.UserProfilesActivity;
import com.dallefen.ui.widget.CircleImageView;
import com.dallefen.ui.widget.SignDialog;
import com.dallefen.ui.widget.actionLayout.ActionLayout;

public class MineFragment extends BaseFragment {

    /**
     * Bound in initUIComponent; setListener and setupUI dereference these, so both depend on
     * initUIComponent having run first.
     */
    private CircleImageView ivAvatar;
    private AppCompatTextView tvNickname;
    private View llSignIn;
    private View llWaitPayment;
    private View llWaitSending;
    private View llWaitDelivery;
    private ActionLayout alAllOrder;
    private ActionLayout alCoupon;
    private AppCompatTextView tvEditInfo;
    private AppCompatTextView tvScore;
    private View llCommented;
    private ActionLayout alCollect;
    private ActionLayout alGiftCard;
    private ActionLayout alSetting;
    private View llFinished;
    private View alContactUs;

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected int initContentView() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void initUIComponent() {
        ivAvatar = findView(R.id.ivAvatar);
        tvNickname = findView(R.id.tvNickname);
        tvEditInfo = findView(R.id.tvEditInfo);
        llSignIn = findView(R.id.llSignIn);
        llWaitPayment = findView(R.id.llWaitPayment);
        llWaitSending = findView(R.id.llWaitSending);
        llWaitDelivery = findView(R.id.llWaitDelivery);
        llFinished = findView(R.id.llFinished);
        llCommented = findView(R.id.llCommented);
        alAllOrder = findView(R.id.alAllOrder);
        alCollect = findView(R.id.alCollect);
        alGiftCard = findView(R.id.alGiftCard);
        alCoupon = findView(R.id.alCoupon);
        alContactUs = findView(R.id.alContactUs);
        alSetting = findView(R.id.alSetting);
        tvScore = findView(R.id.tvScore);
    }

    @Override
    protected void setListener() {
        tvEditInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty is true for both null and "", so a missing token and an empty
                // token are both treated as not logged in and the profile screen is not opened.
                if (TextUtils.isEmpty(App.getInstance().getUserToken())) {
                    showToast("未登录");
                    return;
                }
                Intent intent = new Intent(getActivity(), UserProfilesActivity.class);
                startActivity(intent);
            }
        });


        llSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(App.getInstance().getUserToken())) {
                    showToast("未登录");
                    return;
                }
                sign();
            }
        });

        llWaitPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status tiles all open the same order page and differ only in their
                // order_state value, which travels as a separate "query_args" extra rather than
                // being appended to the URL.
                String orderUrl = String.format("%sapp/user/order", "https://www.shop.example/");
                showOrder(orderUrl, "order_state=10");
            }
        });
        llWaitSending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orderUrl = String.format("%sapp/user/order", "https://www.shop.example/");
                showOrder(orderUrl, "order_state=20");
            }
        });
        llWaitDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orderUrl = String.format("%sapp/user/order", "https://www.shop.example/");
                showOrder(orderUrl, "order_state=30");
            }
        });
        llFinished.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orderUrl = String.format("%sapp/user/order", "https://www.shop.example/");
                showOrder(orderUrl, "order_state=40");
            }
        });
        llCommented.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Comment, favourites, gift card and coupon pages take no filter, so they pass an
                // empty query string.
                String orderUrl = String.format("%sapp/user/comment", "https://www.shop.example/");
                showOrder(orderUrl, "");
            }
        });
        alAllOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orderUrl = String.format("%sapp/user/order", "https://www.shop.example/", App.getInstance().getUserToken());
                showOrder(orderUrl, "order_state=-1");
            }
        });
        alCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orderUrl = String.format("%sapp/user/fav", "https://www.shop.example/");
                showOrder(orderUrl, "");
            }
        });
        alGiftCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orderUrl = String.format("%sapp/user/my_gift", "https://www.shop.example/");
                showOrder(orderUrl, "");
            }
        });
        alCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String orderUrl = String.format("%sapp/user/coupon", "https://www.shop.example/");
                showOrder(orderUrl, "");
            }
        });
        alSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(App.getInstance().getUserToken())) {
                    // Without a token the user is sent to LoginActivity with SettingActivity
                    // passed as the targetClass extra, instead of opening settings directly.
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    intent.putExtra("targetClass", SettingActivity.class);
                    startActivity(intent);
                    return;
                }
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        });
        alContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void processLogic() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the cached user right away so the tab is filled while the request is in flight,
        // then overwrites it when the server answers.
        setupUI(App.getInstance().getUserInfo());
        getUserInfo(App.getInstance().getUserToken());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing or hiding a fragment with a FragmentTransaction does not call onResume, so the
        // same redraw-and-fetch pair is repeated here whenever the tab becomes visible again.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            setupUI(App.getInstance().getUserInfo());
            getUserInfo(App.getInstance().getUserToken());
        }
    }

    private void getUserInfo(String userToken) {
        RetrofitUtil.getInstance().create(Api.class).getUserInfo(userToken).enqueue(new CallbackAdapter<>(new BusinessCallback<UserInfoResp>() {

            @Override
            public void onSuccess(UserInfoResp resp) {
                // Callbacks arrive asynchronously, possibly after the fragment has been detached
                // (getActivity is null) or its activity is closing; touching views, dialogs or
                // toasts then would fail, so the callback returns at once.
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                dismissLoading();
                if (resp != null) {
                    // The store comes before the redraw, so the next onResume draws this data from
                    // the cache. When getData is null the cache keeps its old user, while setupUI
                    // shows the guest text.
                    saveUserInfo(resp);
                    setupUI(resp.getData());
                }
            }

            @Override
            public void onFailure(String rescode,String message) {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(message);
                isShowLogin(rescode);
            }

            @Override
            public void onError(Throwable t, String message) {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(message);
            }
        }));
    }

    private void saveUserInfo(UserInfoResp resp) {
        // Only a response that carries data replaces the cached user, so an empty response never
        // wipes what App already holds.
        if (resp == null || resp.getData() == null) {
            return;
        }
        App.getInstance().setUserInfo(resp.getData());
    }

    private void setupUI(UserInfoResp.UserInfo userInfo) {
        if (userInfo == null) {
            // With no user only the nickname is reset; the avatar and score keep whatever an
            // earlier call put there.
            tvNickname.setText("游客");
            return;
        }
        // Glide.with(this) ties the request to the fragment's lifecycle; the image is loaded
        // as-is, with no transformation or animation, at high priority.
        Glide.with(this).load(userInfo.getAvatar()).dontTransform().dontAnimate().priority(Priority.HIGH).into(ivAvatar);
        // An empty nickname leaves the previous text in place rather than blanking it.
        if (!TextUtils.isEmpty(userInfo.getNickname())) {
            tvNickname.setText(userInfo.getNickname());
        }
        // Converted to a String so setText shows it as text; if getIntegral returns an int,
        // setText(int) would instead look it up as a resource id.
        tvScore.setText(String.valueOf(userInfo.getIntegral()));
    }

    private void showOrder(String url, String params) {
        // The URL goes under OrderInfoActivity.URL and the filter under "query_args"; SINGLE_TOP
        // reuses an OrderInfoActivity already at the top of the stack instead of stacking a second
        // copy.
        Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
        intent.putExtra(OrderInfoActivity.URL, url);
        intent.putExtra("query_args", params);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void sign() {
        // Each callback path that passes the activity check dismisses this loading indicator.
        showLoading("签到中...", true);
        RetrofitUtil.getInstance().create(Api.class).sign(App.getInstance().getUserToken()).enqueue(new CallbackAdapter<>(new BusinessCallback<SignResp>() {

            @Override
            public void onSuccess(SignResp resp) {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                dismissLoading();
                if (resp.getData() != null) {
                    // The dialog shows the integral value from the sign response itself, before
                    // the profile reload below has returned.
                    SignDialog signDialog = new SignDialog();
                    signDialog.setScore(resp.getData().getIntegral());
                    signDialog.show(getFragmentManager(), "签到");
                }
                // Reloads the profile even when the sign response had no data, so the score tile
                // catches up with the server.
                getUserInfo(App.getInstance().getUserToken());
            }

            @Override
            public void onFailure(String rescode,String message) {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(message);
                isShowLogin(rescode);
            }

            @Override
            public void onError(Throwable t, String message) {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(message);
            }
        }));
    }

    private void showLogin() {
        // Opens login with HomeActivity as targetClass. NEW_TASK together with CLEAR_TASK empties
        // the task so login becomes its only activity, and the host activity is then finished;
        // getActivity must be non-null here.
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("targetClass", HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
