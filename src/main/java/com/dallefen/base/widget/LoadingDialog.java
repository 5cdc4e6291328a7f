/*
 * Shows a loading dialog whose message and cancel flags are carried in the fragment arguments. The
 * setters write the keys "msg", "cancel" and "canceledOnTouchOutside", onCreate reads them back,
 * and onActivityCreated applies the flags along with a transparent, undimmed, full-width centred
 * window. Setter values therefore only take effect if they are set before onCreate runs. While its
 * view exists, the dialog is registered on the default EventBus, and any String posted there
 * replaces the shown text. Dismissal is also forwarded to the host activity.
 */
package com.dallefen.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallefen.R;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 加载中对话框
 */
public class LoadingDialog extends DialogFragment {
    private String message;
    /**
     * Both flags default to false, so without arguments neither the back key nor an outside touch
     * closes the dialog.
     */
    private boolean mCancelable = false;
    private boolean mCanceledOnTouchOutside = false;
    private TextView tvMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme id of 0, returned when getThemeId fails, leaves the theme choice to
        // DialogFragment.
        setStyle(DialogFragment.STYLE_NO_TITLE, getThemeId());
        Bundle bundle = getArguments();
        if (bundle != null) {
            message = bundle.getString("msg");
            mCancelable = bundle.getBoolean("cancel", false);

            mCanceledOnTouchOutside = bundle.getBoolean("canceledOnTouchOutside", false);
        }
        // When the message is null or empty, the loading_message resource is used. After this,
        // message is empty only if that resource is empty.
        if (TextUtils.isEmpty(message)){
            message=getString(R.string.loading_message);
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration is tied to the view's lifetime and is undone in onDestroyView.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.loading_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        if (TextUtils.isEmpty(message)){
            tvMessage.setVisibility(View.GONE);
        }
    }

    /**
     * "msg" is read only in onCreate. To change the text of a dialog that is already showing, post
     * a String on the EventBus.
     */
    public void setMessage(String message) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("msg", message);
        setArguments(bundle);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("cancel", cancelable);
        setArguments(bundle);
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("canceledOnTouchOutside", canceledOnTouchOutside);
        setArguments(bundle);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // These are applied after super.onActivityCreated, so they override whatever the base
            // class set there.
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            dialog.setCancelable(mCancelable);
            final Window window = dialog.getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            final WindowManager.LayoutParams params = window.getAttributes();
            // dimAmount 0 turns off background dimming; width MATCH_PARENT and height WRAP_CONTENT
            // give a full-width strip at the centre.
            params.dimAmount = 0;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(params);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity act = getActivity();
        // The host activity receives the same dismiss callback when it implements
        // DialogInterface.OnDismissListener.
        if (act != null && act instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) act).onDismiss(dialog);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Exceptions from unregistering are swallowed, so tearing down the view never fails
            // here.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {

        }

    }

    //自定义更新消息事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String message) {
        // Any String posted on the default bus lands here on the main thread. tvMessage is
        // assigned only in onViewCreated, which runs after registration in onCreateView, so an
        // event in that gap would throw, and the catch drops it.
        try {
            if (TextUtils.isEmpty(message)){
                tvMessage.setVisibility(View.GONE);
            }else{
                tvMessage.setVisibility(View.VISIBLE);
            }
            tvMessage.setText(message);
        } catch (Exception e) {

        }

    }

    /**
     * Looks up Context's getThemeResId by reflection and invokes it on the fragment's context. It
     * returns 0 when there is no activity or when the lookup or call throws.
     */
    protected int getThemeId() {
        try {
            if (getActivity() == null) {
                return 0;
            }
            Method method = Context.class.getMethod("getThemeResId");
            method.setAccessible(true);
            return (Integer) method.invoke(getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }
}
