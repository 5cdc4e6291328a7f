/*
 * A DialogFragment that shows a full-width sheet at the bottom of the screen with three buttons,
 * and forwards two of the clicks to a callback kept in its arguments. setOnOkClickListener stores
 * the callback, and onCreate reads it back into onClickListener. The inner Dialog's buttons
 * dismiss the sheet first and then call that field. CallbackAdapter is Parcelable only so it can
 * sit in a Bundle. It writes nothing, and its CREATOR rebuilds a plain adapter whose methods do
 * nothing.
 */
package com.dallefen.ui.widget;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dallefen.R;

import java.io.Serializable;

/**
 * Bottom picker with three buttons: take a photo, pick a local photo, or cancel. The click
 * callback travels in the fragment arguments under "callback". It belongs to the activity that
 * showed the dialog and cannot be rebuilt with a recreated one, so a recreated dialog closes
 * itself.
 */
public class ChoicePhotoDialog extends DialogFragment {

    /**
     * Set only in onCreate from the arguments. If no callback was given it stays null, and the two
     * photo buttons then just dismiss.
     */
    private CallbackAdapter onClickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismiss();
        }
        final Bundle args = getArguments();
        if (args != null) {
            Parcelable parcelable = args.getParcelable("callback");
            // Anything under the key that is not a CallbackAdapter is ignored, leaving the
            // listener null.
            if (parcelable != null && parcelable instanceof CallbackAdapter) {
                onClickListener = (CallbackAdapter) parcelable;
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new InternalChoicePhotoDialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window dialogWindow = dialog.getWindow();
        // The window background is cleared so only the layout's own drawing shows. MATCH_PARENT
        // width with BOTTOM gravity pins the dialog as a full-width sheet, and a dimAmount of 0.5
        // darkens what is behind it by half.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.5f;
        dialogWindow.setAttributes(lp);
        return dialog;
    }

    /**
     * Merges the listener into any existing arguments. It only takes effect if called before
     * onCreate, because that is the one place the arguments are read.
     */
    public void setOnOkClickListener(CallbackAdapter listener) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putParcelable("callback", listener);
        setArguments(args);
    }


    private class InternalChoicePhotoDialog extends Dialog {

        private Button btnTakePhoto, btnChoicePhotoFromLocal, btnCancel;

        public InternalChoicePhotoDialog(Context context) {
            this(context, 0);
        }

        /**
         * Whatever style is passed, the dialog always uses R.style.bottomDialogAnim.
         */
        public InternalChoicePhotoDialog(Context context, int style) {
            super(context, R.style.bottomDialogAnim);
            setContentView(R.layout.chooice_photo);

            btnTakePhoto = findViewById(R.id.btnTake_a_photo);
            btnChoicePhotoFromLocal = findViewById(R.id.btnChoice_a_photo);
            btnCancel = findViewById(R.id.btnCancel);

            btnTakePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the callback runs, both here and for the
                    // local-photo button.
                    InternalChoicePhotoDialog.this.dismiss();

                    if (onClickListener != null) {
                        onClickListener.onTakeAPhotoClick();
                    }
                }
            });

            btnChoicePhotoFromLocal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InternalChoicePhotoDialog.this.dismiss();
                    if (onClickListener != null) {
                        onClickListener.onChoiceAPhotoClick();
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InternalChoicePhotoDialog.this.dismiss();
                }
            });
        }
    }


    /**
     * Private, so callers use the public CallbackAdapter and override whichever of the two methods
     * they need.
     */
    private interface Callback extends Serializable {

        void onTakeAPhotoClick();

        void onChoiceAPhotoClick();
    }

    public static class CallbackAdapter implements Callback, Parcelable {

        @Override
        public void onTakeAPhotoClick() {

        }

        @Override
        public void onChoiceAPhotoClick() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Nothing is written, and createFromParcel returns a new base adapter. A callback that
         * goes through a real parcel therefore comes back without the caller's overrides.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        public static final Creator<CallbackAdapter> CREATOR = new Creator<CallbackAdapter>() {
            @Override
            public CallbackAdapter createFromParcel(Parcel source) {
                return new CallbackAdapter();
            }

            @Override
            public CallbackAdapter[] newArray(int size) {
                return new CallbackAdapter[size];
            }
        };
    }
}
