/*
 * Shows a confirmation dialog whose texts and callback travel through the fragment arguments. Each
 * setter adds one key to the bundle from buildBundle and stores it with setArguments.
 * getExtraParams reads those keys back into fields, and initComponents copies the fields into the
 * views. Each button is hidden when its text is empty, and each click calls the matching
 * CallbackAdapter method, if there is one, before dismissing. The callback is also put in the
 * saved state and read back in onCreate, and while the view exists any String posted on the
 * default EventBus replaces the sub message.
 */
package com.dallefen.ui.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dallefen.R;
import com.dallefen.base.widget.BaseDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UniversalDialog extends BaseDialogFragment {
    private TextView mTvMainMsg;
    private TextView mTvSubMsg;
    private Button mBtnCancel;
    private Button mBtnOK;

    private String mMainMsg;
    private String mSubMsg;

    private String mConfirmText;

    private String mNegativeText;

    private String mTitle;

    /**
     * Key used for the callback in both the arguments bundle and the saved-state bundle.
     */
    private static final String CALLBACK = "callback";

    /**
     * Null when no callback was given; the button handlers then only dismiss.
     */
    private CallbackAdapter mCallback;

    public UniversalDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the callback stored by onSaveInstanceState; a callback that getExtraParams
            // finds in the arguments replaces it whenever that method runs afterwards.
            mCallback = savedInstanceState.getParcelable(CALLBACK);
        }

        // Theme 0 keeps the default dialog theme; the style is set here so that it applies to the
        // dialog when it is created, and it drops the title bar.
        setStyle(STYLE_NO_TITLE, 0);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so posted Strings reach the sub message
        // only while the view exists.
        EventBus.getDefault().register(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Touching outside no longer closes the dialog; this call does not change what the
            // back key does.
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            // A transparent window background lets the layout's own background show instead of the
            // default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            // dimAmount runs from 0 (no dimming) to 1 (fully dark), so 0.3 darkens the screen
            // behind the dialog by 30 percent.
            params.dimAmount = 0.3f;
            window.setAttributes(params);
        }

    }

    @Override
    protected void getExtraParams(Bundle bundle) {
        // The passed bundle is replaced by getArguments(), so the values always come from what the
        // setters stored.
        bundle = getArguments();
        if (bundle != null) {
            mMainMsg = bundle.getString("mainMsg");
            mSubMsg = bundle.getString("subMsg");

            // Both labels are assigned only when present, so a missing key leaves the field null
            // and initComponents hides that button.
            if (bundle.getString("ConfirmText") != null) {
                mConfirmText = bundle.getString("ConfirmText");
            }
            if (bundle.getString("NegativeText") != null) {
                mNegativeText = bundle.getString("NegativeText");
            }

            // Any exception while reading the callback is printed, and mCallback keeps its earlier
            // value, for example the one restored in onCreate.
            try {
                Parcelable callback = bundle.getParcelable(CALLBACK);
                if (callback != null && callback instanceof CallbackAdapter) {
                    mCallback = (CallbackAdapter) callback;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    public void setMainMessage(String mainMsg) {
        // The keys written by these setters are the ones that getExtraParams reads back.
        Bundle bundle = buildBundle();
        bundle.putString("mainMsg", mainMsg);
        setArguments(bundle);
    }

    public void setSubMessage(final String subMsg) {
        Bundle bundle = buildBundle();
        bundle.putString("subMsg", subMsg);
        setArguments(bundle);
    }

    public void setCallback(CallbackAdapter callback) {
        Bundle bundle = buildBundle();
        // The callback goes into the arguments as a Parcelable; see CallbackAdapter.writeToParcel
        // for what survives parceling.
        bundle.putParcelable(CALLBACK, callback);
        setArguments(bundle);
    }


    public void setConfirmText(String confirmText) {
        Bundle bundle = buildBundle();
        bundle.putString("ConfirmText", confirmText);
        setArguments(bundle);
    }

    public void setNegativeText(String negativeText) {
        Bundle bundle = buildBundle();
        bundle.putString("NegativeText", negativeText);
        setArguments(bundle);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.universal_dialog;
    }

    @Override
    protected void initComponents(final View view) {
        mTvMainMsg = view.findViewById(R.id.universal_dialog_tvMainMsg);
        mTvSubMsg = view.findViewById(R.id.universal_dialog_tvSubMsg);
        mBtnCancel = view.findViewById(R.id.universal_dialog_btnCancel);
        mBtnOK = view.findViewById(R.id.universal_dialog_btnOK);

        // A null field shows as empty text; visibility is decided below.
        mTvMainMsg.setText(mMainMsg);
        mTvSubMsg.setText(mSubMsg);
        mBtnOK.setText(mConfirmText);
        mBtnCancel.setText(mNegativeText);


        // The sub view is shown when there is a main message, but the second check runs last, so
        // an empty sub message always ends up hidden.
        if (!TextUtils.isEmpty(mMainMsg)) {
            mTvSubMsg.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(mSubMsg)) {
            mTvSubMsg.setVisibility(View.GONE);
        }

        // Each button shows only with a non-empty label, so with neither label set the dialog has
        // no buttons at all.
        if (!TextUtils.isEmpty(mConfirmText)) {
            mBtnOK.setVisibility(View.VISIBLE);
        } else {
            mBtnOK.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(mNegativeText)) {
            mBtnCancel.setVisibility(View.VISIBLE);
        } else {
            mBtnCancel.setVisibility(View.GONE);
        }
    }

    @Override
    protected void processLogic() {

    }

    @Override
    protected void setListener() {
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed whether or not a callback exists.
                if (mCallback != null) {
                    mCallback.onCancelClick();
                }
                dismiss();
            }
        });
        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onOKClick();
                }
                dismiss();
            }
        });
    }

    @Override
    public void onDestroyView() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            //this may be because eventBus is not registed, do nothing
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when present; onCreate reads it back with the same key.
        if (mCallback != null) {
            outState.putParcelable(CALLBACK, mCallback);
        }
    }

    /**
     * Runs on the main thread for every String posted to the default bus while registered; it only
     * sets the text, so a sub view hidden by initComponents stays hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(String s) {
        mTvSubMsg.setText(s);
    }

    /**
     * Callback with empty click methods: subclass it and override only the clicks that matter.
     */
    public static class CallbackAdapter implements Callback, Parcelable {

        @Override
        public void onCancelClick() {

        }

        @Override
        public void onOKClick() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes no state, and CREATOR below always builds a plain CallbackAdapter, so an instance
         * read back from a parcel has empty click methods rather than a subclass's overrides.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }


        public static final Creator<CallbackAdapter> CREATOR = new Creator<CallbackAdapter>() {
            @Override
            public CallbackAdapter createFromParcel(Parcel in) {
                return new CallbackAdapter();
            }

            @Override
            public CallbackAdapter[] newArray(int size) {
                return new CallbackAdapter[size];
            }
        };
    }

    /**
     * Click hooks, each called just before dismiss() by the matching button.
     */
    public interface Callback {
        void onOKClick();
        void onCancelClick();

    }


}
